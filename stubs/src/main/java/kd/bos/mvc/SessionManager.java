// Stand-in for the platform's session manager (kd.bos.mvc): the views open in the session, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    public IFormView getView(String pageId) {
        return FormView.of(pageId);
    }
}
