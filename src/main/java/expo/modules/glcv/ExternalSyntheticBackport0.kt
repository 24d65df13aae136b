/*
 * Declares a public class with no members, state or behavior.
 */
package expo.modules.glcv

public class ExternalSyntheticBackport0 {
}
