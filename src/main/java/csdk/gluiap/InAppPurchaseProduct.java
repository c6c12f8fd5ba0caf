package csdk.gluiap;

/**
 * A product that the store offers for purchase. The store implementations that fill it in stay out
 * of the build, so nothing in the build reads its details yet.
 */
public class InAppPurchaseProduct {
}
