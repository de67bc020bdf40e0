/*
 * Declares an abstract subclass of BaseComponent that adds no members of its own.
 */
package app.base;

public abstract class AbstractBase extends BaseComponent {
  
}
