/*
 * Declares an empty public class with no fields or methods.
 */
package com.weldanex.foodnow.FoodUsage;

public class AMealSize {
}
