/*
 * Text watcher that sends edits to one target chosen by kind. Kinds 0 to 2 act in onTextChanged:
 * they run a BackgroundTask2, pass the new text to LogChannelsActivity.applyFilter, or run a
 * TaskRunner3. Any other kind acts only in afterTextChanged, by running a VatSettingsWatcher. So
 * each kind fires exactly one callback per edit, and target must have the type its kind expects or
 * the cast throws ClassCastException.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import cc.mibevo.dashforge.LogChannelsActivity;

    public final class TaggedTextWatcher implements TextWatcher {
        // kind selects which target is notified and on which callback
        public final int kind;
        public final Object target;

        public TaggedTextWatcher(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        /**
         * No kind does anything before a change.
         */
        @Override
        public final void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
            int i = this.kind;
            Object target = this.target;
            switch (i) {
                case 0:
                    ((BackgroundTask2) target).run();
                    return;
                // The whole current text is passed to the filter, not just the changed span.
                case 1:
                    ((LogChannelsActivity) target).applyFilter(sequence.toString());
                    return;
                case 2:
                    ((TaskRunner3) target).run();
                    return;
                default:
                    return;
            }
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // Kinds 0 to 2 have already acted in onTextChanged, so they return here; only the
            // remaining kind runs its VatSettingsWatcher, after the Editable has been updated.
            switch (this.kind) {
                case 0:
                case 1:
                case 2:
                    return;
                default:
                    ((VatSettingsWatcher) this.target).run();
                    return;
            }
        }

        private final void onEditableChangedA(Editable editable) {
        }

        private final void onEditableChangedB(Editable editable) {
        }

        private final void onEditableChangedC(Editable editable) {
        }

        private final void onSequenceChangedD(CharSequence sequence, int start, int before, int count) {
        }

        private final void onSequenceChangedE(CharSequence sequence, int start, int before, int count) {
        }

        private final void onSequenceChangedF(CharSequence sequence, int start, int before, int count) {
        }

        private final void onSequenceChangedG(CharSequence sequence, int start, int before, int count) {
        }

        private final void onSequenceChangedH(CharSequence sequence, int start, int before, int count) {
        }
    }
