// Stand-in for the platform's import context (kd.bos.form.plugin.impt); the project only hands it on.
package kd.bos.form.plugin.impt;

public class ImportContext {
}
