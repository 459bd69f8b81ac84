// Stand-in for the platform's list view interface (kd.bos.list): a form view over a list; kd.bos.mvc.list.ListView is
// the plain object.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
