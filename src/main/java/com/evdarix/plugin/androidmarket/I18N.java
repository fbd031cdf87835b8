/*
 * Keeps the English user-facing texts as constants and, when the default locale's language is
 * French, passes each one with its French translation to FR.set. The constants themselves never
 * change, so callers always hold the English text and any French form depends on init having run
 * first.
 */
package com.evdarix.plugin.androidmarket;

import com.evdarix.api.locale.FR;

import java.util.Locale;

public class I18N {
	
	/**
	 * Longer messages for version, download, billing, purchase, catalog, authentication and
	 * connection problems. BILLING_CANNOT_CONNECT and BILLING_NOT_SUPPORTED have the same text as
	 * the literals AndroidMarketBillingManager passes to __.get, so editing one without the other
	 * makes them differ.
	 */
	public static final String UNSUPPORTED_ANDROID_VERSION="Sorry, this application only works with devices embedding Android 3.0 or higher.";
	public static final String DOWNLOAD_FAILED="The download has failed. Ensure you are connected to the internet.\nIf you are properly connected but it still doesn't work, please try again later.";
	public static final String BILLING_CANNOT_CONNECT="This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases.";
	public static final String BILLING_NOT_SUPPORTED="The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	public static final String PURCHASE_SUCCEEDED="Thank you, you have successfuly purchased this issue!";
	public static final String PURCHASE_FAILED="Sorry, something went wrong during the purchase. You have not been billed.\nPlease try again later.";
	public static final String PURCHASE_NOT_REGISTERED="You have been billed but it could not be validated yet because of a connexion issue.\nPlease wait until the purchase is validated and you will be able download your edition.";
	public static final String NOT_VALID_ISSUE="That issue is not valid. Maybe your catalog is not in sync anymore? Try to refresh the application.";
	public static final String COULD_NOT_AUTHENTICATE="Your account doesn't seem to be valid. The authentication failed.";
	public static final String CONNECTION_ERROR="The application could not connect to the related website. Please check your internet connection and try again.";
	/**
	 * Short one- or two-word labels, kept apart from the longer messages above.
	 */
	public static final String PREVIOUS_NUMBERS="Previous numbers";
	public static final String PREVIOUS_NUMBERS_SHORT="Previous";
	public static final String SUMMARY="Summary";
	public static final String COVER="Cover";
	public static final String DOWNLOAD="Download";
	public static final String PURCHASE="Purchase";
	public static final String DELETE="Delete";
	public static final String READ="Read";
	public static final String CLEAR_CACHE="Clear cache";
	public static final String CATALOG="Catalog";
	public static final String LIBRARY="Library";

	public static void init() {
		// getLanguage gives only the language code, so for example fr_FR and fr_CA both match;
		// with any other default language init does nothing, and calling it twice calls FR.set
		// twice with the same pairs.
		if (Locale.getDefault().getLanguage().equals("fr")) {
			// Each call passes the English constant first and its French text second; every line
			// break in an English message has a matching line break in its French text.
			FR.set(UNSUPPORTED_ANDROID_VERSION,"Désolé, cette application ne fonctionne qu'avec les terminaux équipés d'Android 3.0 ou supérieur.");
			FR.set(DOWNLOAD_FAILED,"Le téléchargement a échoué. Assurez-vous d'être bien connecté à internet.\nSi vous êtes bien connecté et que cela ne fonctionne toujours pas, veuillez retenter le téléchargement ultérieurement.");
			FR.set(BILLING_CANNOT_CONNECT,"Cette application ne peut pas se connecter au Market. Votre version du Market est peut être trop ancienne. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
			FR.set(BILLING_NOT_SUPPORTED,"Le service d'achat du market n'est pas disponible actuellement. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
			FR.set(PURCHASE_SUCCEEDED,"Merci, votre achat d'édition s'est effectué avec succès!");
			FR.set(PURCHASE_FAILED,"Désolé, l'achat n'a pas abouti, vous n'avez pas été facturé.\nMerci d'essayer ultérieurement.");
			FR.set(PURCHASE_NOT_REGISTERED,"Vous avez été facturé mais l'achat n'a pu être validé pour le moment en raison d'un problème de connexion.\nMerci de patienter jusqu'à ce que l'achat soit validé puis téléchargez votre édition.");
			FR.set(NOT_VALID_ISSUE,"Cette édition n'est pas valide. Peut-être que votre catalogue n'est plus à jour ? Essayez de rafraichir l'application.");
			FR.set(COULD_NOT_AUTHENTICATE,"Votre compte ne semble pas être valide. L'authentification a échoué.");
			FR.set(CONNECTION_ERROR,"L'application n'arrive pas à se connecter au site concerné. Vérifiez que vous êtes bien connecté à internet et réessayez.");
			// The French labels follow the same order as the constants, so a new constant needs
			// its own FR.set line here as well.
			FR.set(PREVIOUS_NUMBERS,"Numéros précédents");
			FR.set(PREVIOUS_NUMBERS_SHORT,"Précédents");
			FR.set(SUMMARY,"Sommaire");
			FR.set(COVER,"Couverture");
			FR.set(DOWNLOAD,"Télécharger");
			FR.set(PURCHASE,"Acheter");
			FR.set(DELETE,"Supprimer");
			FR.set(READ,"Lire");
			FR.set(CLEAR_CACHE,"Vider le cache");
			FR.set(CATALOG,"Catalogue");
			FR.set(LIBRARY,"Bibliothèque");
		}
	}

}
