/*
 * Lombok data record linking a promotion id and its Template with a last-access timestamp string
 * and a hide value.
 */
package com.linecorp.pion.promotion.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Trigger {
  public final static int SHOW = 0;
  public final static int HIDE = 1;

  private String promotionId;
  private Template template;
  private String lastAccessTimestamp;
  /**
   * Boxed, so it may be null, unlike the int constants above.
   */
  private Integer hide;
}
