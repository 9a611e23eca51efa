package com.linecorp.pion.promotion.model;

import com.linecorp.pion.promotion.model.layout.Layout;

/**
 * The layout of board screens (BOARD and FULL_BOARD frames).
 */
public class Board extends Layout {
}
