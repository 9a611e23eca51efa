package com.linecorp.pion.promotion.model;

import com.linecorp.pion.promotion.model.layout.Layout;

/**
 * The layout of poster screens (POSTER frames).
 */
public class Poster extends Layout {
}
