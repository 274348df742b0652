package cat.gencat.ctti.canigo.arch.operation.logging.components;

/**
 * Creates the listeners of the tailers; the module's XML implements it with
 * a service locator over the prototype TailerListener bean.
 */
public interface TailerListenerFactory {

	/**
	 * @return a new listener, on each call
	 */
	TailerListener createTailerListenerFactory();
}
