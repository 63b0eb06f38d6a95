/*
 * A view that is not a TextView, or a TextView without a transformation method, is never counted
 * as sensitive.
 */
package privacy

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView

object SensitiveViews {
    /** Password inputs: a password input type hides the text with a PasswordTransformationMethod. */
    @JvmStatic
    fun isSensitive(view: View) = (view as? TextView)?.transformationMethod is PasswordTransformationMethod
}
