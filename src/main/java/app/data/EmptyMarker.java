/*
 * Defines a class with no fields or methods, so instances carry no data.
 */
package app.data;

public class EmptyMarker {}
