/*
 * Declares an empty class with no fields or methods.
 */
package com.weldanex.foodnow.Objects;

public class FirebaseFoodnow {
}
