/*
 * Wraps a BackDispatcher as a Producer: produce makes one dispatcher call and returns
 * EmptyResult.INSTANCE. Kind 1 calls cancelBack, while kind 0 and every other kind call
 * dispatchBack. Both fields are final, so an instance always makes the same call.
 */
package app.camera.bridge;

import app.functions.Producer;
import app.lambdas.BaseLambda;
import app.results.EmptyResult;

public final class DispatcherInvoker extends BaseLambda implements Producer {
    public final BackDispatcher dispatcher;
    public final int kind;

    public DispatcherInvoker(BackDispatcher dispatcher, int kind) {
        super(0);
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object produce() {
        EmptyResult result = EmptyResult.INSTANCE;
        switch (this.kind) {
            case 0:
                dispatch();
                return result;
            case 1:
                dispatch();
                return result;
            default:
                dispatch();
                return result;
        }
    }

    /**
     * Can be called directly when no result is needed; produce reaches this same switch for every
     * kind.
     */
    public final void dispatch() {
        int kind = this.kind;
        BackDispatcher dispatcher = this.dispatcher;
        switch (kind) {
            case 0:
                dispatcher.dispatchBack();
                return;
            case 1:
                dispatcher.cancelBack();
                return;
            default:
                dispatcher.dispatchBack();
                return;
        }
    }
}
