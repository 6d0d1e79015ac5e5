/*
 * Declares a public class that has no fields or methods.
 */
package com.telrolia.smartliving.service;

public class SLFactory {

}
