package ch.fenrivo.orm;

/**
 * A smart plug, the element of a PlugGroup. Nothing in the app reads or stores its members yet.
 */
public class Plug {
}
