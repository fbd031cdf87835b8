/*
 * Registers French and Spanish translations of the app's English UI and error texts, chosen by the
 * JVM default locale. Each constant holds the English text and also serves as the lookup key: init
 * stores translations under these keys in FR or ES, and __.get later maps a constant to the
 * translation for the same locale, falling back to the English value. init therefore has to run
 * before such lookups; until then FR and ES only hold their built-in day, month and word entries
 * and return these constants unchanged.
 */
package com.evdarix.api.locale;

import java.util.Locale;

public class I18N {
	/**
	 * The value is the key in the FR and ES tables, so editing an English text also changes the
	 * key; the set calls below use the constants and follow along, but any code passing the
	 * literal string would stop matching.
	 */
	public static final String SUMMARY = "Summary";
	public static final String COVER = "Cover";
	public static final String DOWNLOAD = "Download";
	public static final String PURCHASE = "Purchase";
	public static final String DELETE = "Delete"; 
	public static final String READ = "Read";
	public static final String CANCEL = "Cancel";
	public static final String OK = "Ok";
	public static final String CATALOG = "Catalog";
	public static final String LIBRARY = "Library";
	public static final String CLEAR_CACHE = "Clear cache";
	public static final String PREVIOUS_NUMBERS = "Previous numbers";
	public static final String PREVIOUS_NUMBERS_SHORT = "Previous";
	/**
	 * Long messages are keys too; a lookup must pass exactly this text, including any line breaks,
	 * to find its translation.
	 */
	public static final String UNSUPPORTED_ANDROID_VERSION = "Sorry, this application only works with devices embedding Android 3.0 or higher.";
	public static final String DOWNLOAD_FAILED = "The download has failed. Ensure you are connected to the internet.\n" + "If you are properly connected but it still doesn't work, please try again later.";
	public static final String BILLING_CANNOT_CONNECT = "This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases.";
    public static final String BILLING_NOT_SUPPORTED = "The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	public static final String PURCHASE_SUCCEEDED = "Thank you, you have successfuly purchased this issue!";
    public static final String PURCHASE_FAILED = "Sorry, your purchase could not be completed. Please verify the entered informations are correct and you have an internet connection";
    public static final String PURCHASE_NOT_REGISTERED = "You have been billed but it could not be validated yet because of a connexion issue.\nPlease wait until the purchase is validated and you will be able download your edition.";
	public static final String NOT_VALID_ISSUE = "That issue is not valid. Maybe your catalog is not in sync anymore? Try to refresh the application.";
	public static final String COULD_NOT_AUTHENTICATE = "Your account doesn't seem to be valid. The authentication failed.";
	public static final String CONNECTION_ERROR = "The application could not connect to the related website. Please check your internet connection and try again.";
	public static final String DELETE_ISSUE = "Delete this issue";
	public static final String SELECT_EDITION = "Select your edition";
	public static final String LIBRARY_EMPTY = "Your Library is empty";
	/**
	 * Only the Spanish branch of init registers this key, so with a French locale
	 * __.get(SUPPLEMENT) returns "Supplément" exactly as written here.
	 */
	public static final String SUPPLEMENT = "Supplément";
	/**
	 * Shown as-is wherever no translation is registered, for example under any locale other than
	 * French or Spanish.
	 */
	public static final String SUPPLEMENTS_FAILED = "Buy principal édition";
	public static final String COUPON_FAILED = "Sorry, your request has an error. Please ensure you have an internet connection.";
	public static final String VERSIONS_TITLE = "Choose your edition";
	
    /**
     * Each call puts every pair again, so calling it twice leaves the same tables; a language's
     * entries are stored only when the default locale matches it at call time, so after a later
     * locale change __.get reads a table without these keys and returns English until init runs
     * again.
     */
    public static void init() {
    	
    	// Same test __.get uses to pick FR, so these entries land in the table that will be read
    	// under this locale.
    	if (Locale.getDefault().getLanguage().equals("fr")) {
    		// The first FR.set also creates FR's table and loads its default entries before this
    		// put.
    		FR.set(UNSUPPORTED_ANDROID_VERSION, "Désolé, cette application ne fonctionne qu'avec les terminaux équipés d'Android 3.0 ou supérieur.");
    		FR.set(DOWNLOAD_FAILED, "Le téléchargement a échoué. Assurez-vous d'être bien connecté à internet.\nSi vous êtes bien connecté et que cela ne fonctionne toujours pas, veuillez retenter le téléchargement ultérieurement.");
    		FR.set(BILLING_CANNOT_CONNECT, "Cette application ne peut pas se connecter au Market. Votre version du Market est peut étre trop ancienne. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
            FR.set(BILLING_NOT_SUPPORTED, "Le service d'achat du market n'est pas disponible actuellement. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
            FR.set(PURCHASE_SUCCEEDED, "Merci, votre achat d'édition s'est effectué avec succés!");
            FR.set(PURCHASE_FAILED, "Désolé, votre achat n'a pas abouti. Veuillez vérifier que les informations saisies sont correctes ou que vous étes bien connecté à internet");
            FR.set(PURCHASE_NOT_REGISTERED, "Vous avez été facturé mais l'achat n'a pu être validé pour le moment en raison d'un problème de connexion.\nMerci de patienter jusqu'à ce que l'achat soit validé puis téléchargez votre édition.");
            FR.set(NOT_VALID_ISSUE, "Cette édition n'est pas valide. Peut-être que votre catalogue n'est plus à jour ? Essayez de rafraichir l'application.");
            FR.set(COULD_NOT_AUTHENTICATE, "Votre compte ne semble pas être valide. L'authentification a échoué.");
            FR.set(CONNECTION_ERROR, "L'application n'arrive pas à se connecter au site concerné. Vérifiez que vous étes bien connecté à internet et réessayez.");
           
            // Short labels follow the messages, each keyed by its English text, e.g. CATALOG's
            // "Catalog" becomes "Catalogue".
            FR.set(PREVIOUS_NUMBERS, "Numéros précédents");
            FR.set(PREVIOUS_NUMBERS_SHORT, "Précédents");
            FR.set(SUMMARY, "Sommaire");
            FR.set(COVER, "Couverture");
            FR.set(DOWNLOAD, "Télécharger");
            FR.set(PURCHASE, "Acheter");
            FR.set(DELETE, "Supprimer");
            FR.set(READ, "Lire");
            FR.set(CLEAR_CACHE, "Vider le cache");
            FR.set(CATALOG, "Catalogue");
            FR.set(LIBRARY, "Bibliothéque");
            FR.set(CANCEL, "Annuler");
            FR.set(SELECT_EDITION, "Sélectionnez votre édition");
            FR.set(LIBRARY_EMPTY, "Votre bibliothèque est vide");
            FR.set(DELETE_ISSUE, "Supprimer cette édition");
            // The key is "Ok", so for French this only changes capitalisation.
            FR.set(OK, "OK");
            FR.set(COUPON_FAILED, "Désolé, votre demande n'a pas aboutie. Veuillez vérifier que vous êtes bien connecté à internet.");
        	FR.set(SUPPLEMENTS_FAILED, "Disponible en achetant l'édition principale");
            FR.set(VERSIONS_TITLE, "Selectionnez votre édition");
    	}
    	
        // Compares three-letter codes, accepting both "spa" and "esp" as __.get does; this is a
        // separate if, not an else-if of the French test.
        if (Locale.getDefault().getISO3Language().equals("spa") || Locale.getDefault().getISO3Language().equals("esp")) {
        	// The first ES.set builds ES's table and loads its default entries before storing this
        	// message.
        	ES.set(UNSUPPORTED_ANDROID_VERSION, "Lo sentimos, esta aplicación solo funciona con aquellos terminales equipados con Android 3.0 o superior");
        	ES.set(DOWNLOAD_FAILED, "La descarga no se ha realizado. Asegurese que esta conectado a internet.\nSi esta bien conectado y sigue sin funcionar, vuelva a intentar la descarga mas tarde");
        	ES.set(BILLING_CANNOT_CONNECT, "Esta aplicación no puede conectarse a Market. Su versión de Market puede ser demasiado antigua. Puede seguir utilizando la aplicacion pero no puede realizar compras.");
            ES.set(BILLING_NOT_SUPPORTED, "El servicio de compra de market no esta disponible en este momento.Puede continuar utilizando la aplicación pero no podrá efectuar compras.");
            ES.set(PURCHASE_SUCCEEDED, "Gracias, su compra se ha realizado con éxito");
            ES.set(PURCHASE_FAILED, "Lo sentimos, su compra no se ha realizado. Por favor, valide que las informaciones introducidas son correctas o que esta conectado a internet.");
            ES.set(PURCHASE_NOT_REGISTERED, "Su compra ha sido facturada pero por el momento no ha podido ser validada debido a un problema de conexión.\nGracias por su paciencia. Una vez su compra haya sido validada, podrá realizar la descarga");
            ES.set(NOT_VALID_ISSUE, "Esta edición no es valida. Podría ser que su catalogo no estuviese actualizado? Intente refrescar la aplicación.");
            ES.set(COULD_NOT_AUTHENTICATE, "Su cuenta no es valida. La autentificación no ha funcionado.");
            ES.set(CONNECTION_ERROR, "La aplicación no consigue conectarse. Valide que esta conectado a internet y vuelva a intentarlo.");
           
            // The Spanish branch registers the same keys as the French one, plus SUPPLEMENT at the
            // end.
            ES.set(PREVIOUS_NUMBERS, "Numeros anteriores");
            ES.set(PREVIOUS_NUMBERS_SHORT, "Anteriores");
            ES.set(SUMMARY, "Indice");
            ES.set(COVER, "Portada");
            ES.set(DOWNLOAD, "Descargar");
            ES.set(PURCHASE, "Comprar");
            ES.set(DELETE, "Eliminar");
            ES.set(READ, "Leer");
            ES.set(CLEAR_CACHE, "Vaciar cache");
            ES.set(CATALOG, "Catalogo");
            ES.set(LIBRARY, "Biblioteca");
            ES.set(CANCEL, "Annular");
            ES.set(SELECT_EDITION, "Seleccione Edición");
            ES.set(LIBRARY_EMPTY, "Su biblioteca esta vacía");
            ES.set(DELETE_ISSUE, "Borrar edición");
            ES.set(OK, "Aceptar");
            ES.set(COUPON_FAILED, "Lo sentimos, su solicitud no se ha procesado. Por favor, valide que esta conectado a internet");
        	ES.set(SUPPLEMENTS_FAILED, "Disponible comprando la edición principal");
        	ES.set(SUPPLEMENT, "Suplemento");
        	// Same Spanish text as SELECT_EDITION, but stored under its own key "Choose your
        	// edition".
        	ES.set(VERSIONS_TITLE, "Seleccione Edición");
        }
    }
}
