/*
 * Defines one step of a Git operation, which receives the shared context and the calling form
 * plugin. The default does nothing, so implementations override it.
 */
package kd.bos.devportal.business.git;

import kd.bos.form.plugin.AbstractFormPlugin;

public interface  GitHandler {

    default void handler(GitContext context, AbstractFormPlugin plugin) {

    }
}
