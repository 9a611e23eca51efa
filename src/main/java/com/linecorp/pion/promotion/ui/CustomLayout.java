/*
 * Implemented by screen views that PromotionActivity.applyContainer gives borders and rounded
 * corners.
 */
package com.linecorp.pion.promotion.ui;

/**
 * A screen view that draws a border and rounded corners (sizes in dp).
 */
public interface CustomLayout {
    void setBorder(String borderColor, int borderWidth);

    void setCornerRadius(int cornerRadius);
}
