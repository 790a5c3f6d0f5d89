/*
 * Empty abstract base that adds no members to MobileServiceKt; subclasses inherit only what it
 * extends.
 */
package unnamed;

public abstract class BaseTask extends MobileServiceKt {
}
