/*
 * Abstract Android Binder that also implements IInterface, adding no members.
 */
package app.lifecycle;

import android.os.Binder;
import android.os.IInterface;

public abstract class BinderStub extends Binder implements IInterface {}
