package localize.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A LayoutInflater bound to the given context, so inflated views read their texts through that
 * context's resources. Plain tags such as TextView are looked up under the platform's widget
 * packages, and a text given as a string resource is read again through those resources.
 */
public class InflaterWrapper extends LayoutInflater {

    /**
     * Tried in this order; the first package that holds the class wins.
     */
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    public InflaterWrapper(LayoutInflater original, Context newContext, boolean cloned) {
        super(original, newContext);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Clones stay wrapped, so inflaters made from this one translate too.
        return new InflaterWrapper(this, newContext, true);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return translate(view, attrs);
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // A tag that none of the packages holds falls back to the platform's own lookup and is
        // still translated.
        return translate(super.onCreateView(name, attrs), attrs);
    }

    private View translate(View view, AttributeSet attrs) {
        // Literal text gives 0 and is left as inflated. Only a resource reference is read again,
        // through this inflater's context.
        int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (view instanceof TextView && id != 0) {
            ((TextView) view).setText(getContext().getResources().getText(id));
        }
        return view;
    }
}
