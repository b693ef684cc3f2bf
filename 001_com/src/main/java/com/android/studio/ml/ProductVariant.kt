package com.android.studio.ml

/**
 * Represents the different tier variants available for a product.
 *
 * @property Free Represents the free tier.
 * @property GeminiForBusinesses Represents the policy-managed tier.
 */
enum class ProductVariant {
  /**
   * Declaration order sets ordinals and compareTo, and Unknown has ordinal zero.
   */
  Unknown,
  Free,
  GeminiForBusinesses,
  DasherUserChoice,
}
