/*
 * Two mutable static dimensions shared across the package, zero until something sets them.
 */
package com.Beldevel.internationalsound;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout recorded it
 * (0 until then).
 */
final class TextureLimits {
  static int maxWidth;
  static int maxHeight;
}
