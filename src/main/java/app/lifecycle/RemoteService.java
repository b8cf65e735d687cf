/*
 * Declares no members beyond those inherited from IInterface.
 */
package app.lifecycle;

import android.os.IInterface;

public interface RemoteService extends IInterface
{
}
