/*
 * Empty abstract class extending CoreUtils, adding no members of its own.
 */
package app.sequence;

import app.util.CoreUtils;

public abstract class SequenceBase extends CoreUtils {
}
