/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.quadevel.lynx;

public final class RemovableStorageHandler$$ExternalSyntheticBackport0 {
}
