/*
 * Function0 singleton whose invoke always returns null, an empty supplier.
 */
package app.webbridge;

import kotlin.jvm.functions.Function0;

final class NullInvoker implements Function0 {
	public static final NullInvoker INSTANCE = new NullInvoker();

	@Override
	public final Void invoke() {
		return null;
	}
}
