/*
 * Declares an empty package-private class with no fields or methods.
 */
package se.dw.rocketlauncher.Utilities;

class GlideCircleTransform
{
}
