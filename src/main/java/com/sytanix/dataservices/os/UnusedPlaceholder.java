/*
 * Declares an empty final class with no fields or methods.
 */
package com.sytanix.dataservices.os;

final public class UnusedPlaceholder {
}
