/*
 * Kotlin function object turning one log argument into text with String.valueOf, so null becomes
 * "null"; used by logVerbose.
 */
package app.logging;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class VerboseArgStringifier extends Lambda implements Function1 {
    public static final VerboseArgStringifier INSTANCE = new VerboseArgStringifier();

    VerboseArgStringifier() {
        super(1);
    }

    @Override
    public final CharSequence invoke(Object it) {
        return String.valueOf(it);
    }
}
