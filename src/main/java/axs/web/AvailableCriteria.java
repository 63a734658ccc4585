package axs.web;

/**
 * Which operators a web application is available to.
 */
public enum AvailableCriteria {
	/**
	 * The only value, published by the synoptic webapp under AVAILABLE.
	 */
	BROAD_OPERATOR
}
