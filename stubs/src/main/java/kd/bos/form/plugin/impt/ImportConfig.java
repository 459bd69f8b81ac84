// Stand-in for the platform's import configuration (kd.bos.form.plugin.impt); the project names it only as a log
// category.
package kd.bos.form.plugin.impt;

public class ImportConfig {
}
