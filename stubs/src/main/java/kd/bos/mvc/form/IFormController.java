// Stand-in for the platform's form controller (kd.bos.mvc.form): a view's controller, a service of the view. Its
// controls' listeners are the plugins', which this project does not hold, so there is nothing to register.
package kd.bos.mvc.form;

public interface IFormController {

    default void registerListener() {
    }
}
