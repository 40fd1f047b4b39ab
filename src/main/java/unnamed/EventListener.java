package unnamed;

/**
 * Listener that receives the result of an asynchronous operation.
 */
public interface EventListener {

    /**
     * VpnProxyController checks isSuccess before casting the result to a concrete type.
     */
    public void onEvent(ApiResult event);

}
