package com.zalvovan.uiview.promotion;

/**
 * The first version asks for the same list (GET marblePopUrl?gameCode&version&market&userId&
 * platform=NMP) as the second, so requestPromotionViewInfo is inherited from it.
 */
public class PromotionNetwork extends com.zalvovan.uiview.v2.promotion.PromotionNetwork {
}
