package com.example.game;

import android.app.Activity;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.InitializeCallback;

/**
 * The game's promotion calls: initialize, status, version and tracking token.
 */
final class PromotionPart {

    private PromotionPart() {
    }

    static void play(Activity activity) {
        // filled by the promotion core work
    }
}
