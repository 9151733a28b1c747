/*
 * Searches a view tree for a tagged view, looking only inside views listed as keys in
 * pendingByView. Children are searched from the highest index down before the view itself, and the
 * first hit found is returned.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Holds weakly referenced views and searches a tracked view tree, deepest child first.
 */
public final class TransitionViewStore {

    public static final ArrayList pendingTransitions = new ArrayList();

    public WeakReference rootRef;
    public WeakHashMap pendingByView;
    public SparseArray viewTags;

    public final View findTaggedView(View view) {
        WeakHashMap weakHashMap = this.pendingByView;
        // Views that are not tracked, or calls made before the map exists, return null right away,
        // without looking at their children.
        if (weakHashMap != null && weakHashMap.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // Children are visited from the last index to the first, and the first non-null
                // result from a child ends the search.
                for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                    View view2 = findTaggedView(viewGroup.getChildAt(i));
                    if (view2 != null) {
                        return view2;
                    }
                }
            }
            // An absent or empty tag list under this id leaves the search with null.
            ArrayList arrayList = (ArrayList) view.getTag(2131099699);
            if (arrayList != null) {
                int last = arrayList.size() - 1;
                if (last >= 0) {
                    // A stored entry always fails the cast to the expected listener type.
                    arrayList.get(last).getClass();
                    throw new ClassCastException();
                }
            }
        }
        return null;
    }

}
