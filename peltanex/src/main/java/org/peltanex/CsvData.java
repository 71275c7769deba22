/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package org.peltanex;

public class CsvData {

}
