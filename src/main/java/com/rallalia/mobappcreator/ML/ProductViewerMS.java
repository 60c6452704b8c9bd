package com.rallalia.mobappcreator.ML;

/**
 * MercadoShops product view, started from ItemsViewControllerMS.
 * It takes the same extras (section_pos, msg_pos, cat_id, search_str) and reads the same
 * cached item list as ProductViewer; the section's billingURL gives the shop's buy page.
 */
public class ProductViewerMS extends ProductViewer {
}
