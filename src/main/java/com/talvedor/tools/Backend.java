/*
 * Declares an empty class with no fields or methods.
 */
package com.talvedor.tools;

public class Backend {
}
