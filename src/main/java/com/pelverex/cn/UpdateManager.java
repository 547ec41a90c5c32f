package com.pelverex.cn;

import android.content.Context;
import android.util.Log;

import com.pelverex.cn.business.Objet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Properties;

/**
 * <p>UpdateManager est la classe qui centralise la gestion des mises à jour.</p>
 * <p>C’est un singleton de classe qui nécessite un contexte pour être initialisé la première
 * fois.</p>
 * 
 */
public final class UpdateManager extends Observable implements UpdateDownloader.UpdateDownloaderDelegate, UpdateIntegrator.UpdateIntegratorDelegate {
	/**
	 * Cette énumération liste les types de mises à jour possibles dans le client.
	 *
	 */
	public enum CNUpdateCode {
		/** Aucune mise à jour. */
		NONE,   /** Mise à jour de toute l’application. */FULL, /** Mise à jour d’une portion de l’application. */CHARGEMENT, /** Mise à jour de la table des emplacements publicitaires. */ESPACE_PUBLICITE, /**Mise à jour de l’arborescence des rubriques. */RUBRIQUE, /**Rubrique volatille. */RUBRIQUE_VOLATILE, /**Objet (article, événement ou document). */FICHE, /**Ressources multimédias (photo, video, son, iframe). */MULTIMEDIA, /**Mise à jour de la table utilisateur.
	*/UTILISATEUR, /**Mise à jour de la table des programmes TV
	*/PROGRAMME
	}
	
	/**
	 * Cette énumération liste les types d'emplacements publicitaires disponibles dans l'application.
	 *<p> La méthode getIdForEspacePublicite() du UpdateManager permet d’obtenir l'identifiant correspondant.
	 * </p>
	 *
	 */
	public enum CNEspacePublicite {
		/** Aucun emplacement publicitaire. */
		NONE,   /** Emplacement publicitaire de la page de chargement. */CHARGEMENT, /** Emplacement publicitaire des pages de rubriques. */RUBRIQUE, /** Emplacement publicitaire des pages d'objets. */LISTE_OBJETS
	}
	
	
	/**
	 * Values stored under KEY_NOTIFICATION in the map passed to observers.
	 */
	public static final String NOTIFICATION_CHECK_FINISHED = "updateManagerCheckFinishedNotification";
	public static final String NOTIFICATION_PROGRESS_CHANGED = "updateManagerProgressChangedNotification";
	public static final String NOTIFICATION_DOWNLOAD_FINISHED = "updateManagerDownloadFinishedNotification";
	public static final String NOTIFICATION_INTEGRATION_FINISHED = "updateManagerIntegrationFinishedNotification";
	public static final String NOTIFICATION_CANCEL = "updateManagerNotificationInfoKeyCancel";
	
	/**
	 * Keys of the map passed to observers.
	 */
	public static final String KEY_NOTIFICATION = "updateManagerNotificationInfoKeyNotification";
	public static final String KEY_UPDATE_CODE = "updateManagerNotificationInfoKeyUpdateCode";
	public static final String KEY_ID = "updateManagerNotificationInfoKeyID";
	public static final String KEY_IS_UP_TO_DATE = "updateManagerNotificationInfoKeyIsUpToDate";
	public static final String KEY_PROGRESS = "updateManagerNotificationInfoKeyProgress";
	public static final String KEY_ERROR = "updateManagerNotificationInfoKeyError";
	/**
	 * Same string as KEY_PROGRESS, so downloader and integrator progress arrive under one key.
	 */
	public static final String KEY_PROGRESS_INTEGRATOR = "updateManagerNotificationInfoKeyProgress";
	
	/**
	 * Paired with FULL, this gives the global date key "G_I".
	 */
	public static final String CN_UPDATE_CODE_FULL_ID = "I";

	/**
	 * Cette interface est implémentée par les datasource ou Activity qui souhaitent obtenir des informations sur l’état 
	 * des mises à jour. La méthode définie indique si UpdateManager peut lancer une mise à jour liée à un CNUpdateCode et un ID.
	 *
	 */
	public interface UpdateManagerController {
		/** 
		 * Appelé lorsque l'UpdateManager veut lancer une mise à jour liée à un CNUpdateCode et un ID.
		 * C'est l'objet qui s'est déclaré controler à l'UpdateManager qui doit répondre à cette question. 
		 * @param updateCode Type de mise à jour
		 * @param Id Identifiant associé à la mise à jour
		 * @return Booléen indiquant si on peut lancer la mise à jour
		 */

		public boolean updateManagerShouldDownloadUpdateCodeWithId(CNUpdateCode updateCode, String Id);
	}

	/**
	 * Cette énumération décrit les types de données que l'UpdateIntegrator peut intégrer.
	 *
	 */
	public enum CNUpdateFileType {
	/**Le type n’a pas une valeur d’intégration connue */NONE,
	/**Le fichier est au format JSON */JSON,
	/**Le fichier est au format SQLITE */SQLITE,
	/**Le fichier est au format ZIP */ZIP
	};
	
	/**
	 * Stocke en interne l’unique instance de la classe UpdateManager.
	 */
	private static UpdateManager sharedUpdateManager = null;
	
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static UpdateManager getInstance() {
        if(sharedUpdateManager == null) {
            try {
                throw new Exception("Il faut d'abord créer une instance avec un contexte");
            } catch (Exception e) {
            }
        }
        return sharedUpdateManager;
    }
    
    public static UpdateManager getInstance(Context ctx) {
        if(sharedUpdateManager == null) {
        	// The application context is kept, so this singleton does not hold an Activity.
        	sharedUpdateManager = new UpdateManager(ctx.getApplicationContext());
        }
        return sharedUpdateManager;
    }
  
	private Context ctx;
	/**
	 * Nombre de vérifications de mise à jour en cours
	 */
	int nbCheckEnCours;	
	
    /**
     * Modifie le context.
     */
    
	private void setContext(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Renvoie le context
	 * @return le contexte
	 */
    public Context getContext() {
        return ctx;
    }
    
	/**
	 * Contient une HashMap, qui associe à un identifiant de mise à jour, une instance d’UpdateDownloader
	 */
	HashMap<String, UpdateDownloader> updateDownloaders;
	/**
	 * Contient une HashMap, qui associe à un identifiant de mise à jour, une instance d’UpdateIntegrator
	 */
	HashMap<String, UpdateIntegrator> updateIntegrators;

	/**
	 * Pending checks kept as maps. Here they are only read by removeControllerFromDownloaders,
	 * through their "controller" entry.
	 */
	ArrayList<HashMap<String,Object>>delayedCheck;

	private UpdateManager(Context ctx) {
		setContext(ctx);
		updateDownloaders = new HashMap<String, UpdateDownloader>();
		updateIntegrators = new HashMap<String, UpdateIntegrator>();
		delayedCheck = new ArrayList<HashMap<String,Object>>();
		setChanged();
	}
	
	/**
	 * Always true, so that every notifyObservers(data) is meant to reach observers without
	 * setChanged(); java.util.Observable itself reads its own flag (see clearChanged).
	 */
	@Override
	public boolean hasChanged() {
	    return true;
	}

	/**
	 * The flag that Observable reads is set by the constructor and never cleared, so every
	 * notification gets through, none is lost between threads, and no lock is held while
	 * observers run.
	 */
	@Override
	protected void clearChanged() {
	}

	/**
	 * Cette fonction renvoie la date de dernière mise à jour pour le code et l'Id.
	 * Rechercher les dates de mises à jour associées au couple CNUpdateCode, Id dans le fichier des mises à jour.
	 * Comparer les dates de dernière une mise à jour potentielle avec la date de dernière mise à jour la plus récente.
	 * Et retourner la date la plus récente.
	 * @param ctx contexte de la fenêtre qui lance l'appel
	 * @param updateCode Le type de mise à jour
	 * @param Id l'identifiant lié à la mise à jour, null possible
	 */
	static public Date getLastUpdateDateForUpdateCodeAndId(Context ctx, CNUpdateCode updateCode, String Id) {
		Date updateDate = null;
		FileInputStream majFileStream = null;
	    try {
	    	// A missing dates file gives null: no date known.
	    	majFileStream = new FileInputStream(BDAccess.getMajFilePath());
		    updateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, updateCode, Id, majFileStream);
		} catch (FileNotFoundException e) {
			
		}
		return updateDate;
	}
	
	static private int getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;
	/**
	 * Nested lookups go through the two-argument overload, which reopens the file. The given
	 * stream is read only once, by this level. A null return means the file could not be read or
	 * no date is known.
	 */
	static public Date getLastUpdateDateForUpdateCodeAndId(Context ctx, CNUpdateCode updateCode, String Id, InputStream majFile) {
		Date fullUpdateDate = null;
		Date codeUpdateDate = null;
		Date updateDate = null;
		// A null Id becomes "", so the lookup key becomes e.g. "G_".
		if (Id == null) {Id = "";}
		getLastUpdateDateForUpdateCodeAndIdNbLoop++;
		// Evite de boucler sans jamais retourner aucune date
		if (getLastUpdateDateForUpdateCodeAndIdNbLoop > 10) {
			getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;
			Id = CN_UPDATE_CODE_FULL_ID;
			updateCode = CNUpdateCode.FULL;
		}
		
		if (updateCode == CNUpdateCode.FULL && Id.equals("")) {
			// The empty global Id resolves through the "G_I" entry.
			fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
		}
		else if (updateCode == CNUpdateCode.FULL ||
			updateCode == CNUpdateCode.MULTIMEDIA ||
			updateCode == CNUpdateCode.ESPACE_PUBLICITE ||
			updateCode == CNUpdateCode.UTILISATEUR ||
			updateCode == CNUpdateCode.PROGRAMME) {
			
			// The constant is split on commas to give the media types that take the global date.
			// For MULTIMEDIA the Id must be comma-separated with the media type second: "12,I"
			// gives type "I", which is in the list.
			List<String> idsTypeMultimedia = Arrays.asList(CN_UPDATE_CODE_FULL_ID.split(","));
			String idTypeMultimediaEnCours = "";
			// si l'on cherche la date de dernière mise à jour des multimedia
			if (updateCode == CNUpdateCode.MULTIMEDIA) {
				ArrayList<String> idTrie = new ArrayList<String>(Arrays.asList(Id.split(",")));
				idTypeMultimediaEnCours = idTrie.get(1);
			}
			
			// si le type multimédia fait partie des types globaux, on prend la date de la mise à jour globale
			if (updateCode == CNUpdateCode.MULTIMEDIA && idsTypeMultimedia.contains(idTypeMultimediaEnCours)) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
			// sinon
			} else {
				fullUpdateDate = null;
			}
		} else if (updateCode == CNUpdateCode.RUBRIQUE_VOLATILE) {
			// Id must be something Integer.decode accepts, so a non-numeric Id throws
			// NumberFormatException. The parent chain is walked up, and the FULL date with an
			// empty Id is the fallback when it yields none.
			Rubrique r = CnCore.getInstance(ctx).getListeRubriques().get(Integer.decode(Id));
			String IDPere = (r != null) ? r.getIDPere() : "0";
			if (!IDPere.equals("0")) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.RUBRIQUE_VOLATILE, IDPere);
			}
			if (fullUpdateDate == null) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, "");
			}
		} else if (updateCode == CNUpdateCode.RUBRIQUE) {
			Rubrique r = CnCore.getInstance(ctx).getListeRubriques().get(Integer.decode(Id));
			String idPere = (r != null) ? r.getIDPere() : "0";
			// A section whose parent is itself, or whose parent is "0" (root or unknown), stops
			// the climb. An unknown section is treated as root.
			if (!idPere.equals("0") && !idPere.equals(Id)) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.RUBRIQUE, idPere);
			}
			if (fullUpdateDate == null) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, "");
			}
		} else if (updateCode == CNUpdateCode.FICHE) {
			// A FICHE Id starts with a type code followed by '-'. Events take the CHARGEMENT date,
			// which falls through to the global date. Other records take their main section's
			// date. A record missing from the database falls back to the global dates.
			if (Objet.Type.valueOfByCode(Id.split("-")[0]) == Objet.Type.EVENEMENT) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.CHARGEMENT, "");
			} else {
				BDAccess db = new BDAccess(ctx);
				db.open();
				Objet o = db.getObjetByID(Id);
				if (o != null) {
					fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.RUBRIQUE, o.getIdRubriquePrincipale().toString());
				}
				else {
					fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, "");
					if (fullUpdateDate == null) {
						fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
					}
				}
				db.close();
			}
		} else {
			fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, "");
			if (fullUpdateDate == null) {
				fullUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
			}
		}

		// The key is built after the depth guard, so a forced lookup reads the "G_I" entry rather
		// than the one asked for.
		String updateCodeWithID = UpdateManager.getStringForUpdateCodeWithId(updateCode, Id);
		
		Properties majInfos = new Properties();
		try {
			majInfos.loadFromXML(majFile);
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
			majInfos = null;
		} catch (IOException e) {
			e.printStackTrace();
			majInfos = null;
		}
		// Resets the shared depth counter once this level's nested lookups are done, so the next
		// top-level lookup starts from zero.
		getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;
		if (majInfos != null) {
			String dateString = majInfos.getProperty(updateCodeWithID);
			if (dateString != null) {
				// The format and locale must match the writer in
				// updateIntegratorDidiFinishIntegrationOfUpdateDated. A string that fails to parse
				// gives null and counts as no date.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				codeUpdateDate = formatter.parse(dateString, new ParsePosition(0));
			}
			if (fullUpdateDate != null) {
				// Date.compareTo gives -1, 0 or 1, so this tests "global date not later than the
				// code's own date". The later of the two is returned, and a tie keeps the code's
				// date.
				if (codeUpdateDate != null && (fullUpdateDate.compareTo(codeUpdateDate) != 1)) {
					updateDate = codeUpdateDate;
				} else {
					updateDate = fullUpdateDate;
				}
			} else {
				updateDate = codeUpdateDate;
			}
		} else {
			updateDate = null;
		}
		
		return updateDate;
	}
	
	
	
	/**
	 * The key is a prefix, '_' and the Id: RUBRIQUE "12" gives "R_12". The same key names the
	 * entry in the dates file and in both process maps.
	 */
	static public String getStringForUpdateCodeWithId(CNUpdateCode updateCode, String Id) {
		String cle = null;
		switch (updateCode) {
			case NONE:
				cle = String.format("NONE_%s", Id);
				break;
			case FULL:
				cle = String.format("G_%s", Id);
				break;
			case ESPACE_PUBLICITE:
				cle = String.format("E_%s", Id);
				break;
			case RUBRIQUE:
				cle = String.format("R_%s", Id);
				break;
			case RUBRIQUE_VOLATILE:
				cle = String.format("RV_%s", Id);
				break;
			case FICHE:
				cle = String.format("F_%s", Id);
				break;
			case MULTIMEDIA:
				cle = String.format("M_%s", Id);
				break;
			case CHARGEMENT:
				cle = String.format("CHRG_%s", Id);
				break;
			case UTILISATEUR:
				cle = String.format("U_%s", Id);
				break;
			case PROGRAMME:
				cle = String.format("P_%s", Id);
				break;
		}
		return cle;
	}
	
	/**
	 * RUBRIQUE with "12" gives "LRUB-12" and CHARGEMENT gives "CHRG". NONE gives null.
	 */
	static public String getIdForEspacePublicite(CNEspacePublicite espace, String idRubrique) {
		String cle = null;
		switch (espace) {
			case CHARGEMENT:
				cle = "CHRG";
				break;
			case RUBRIQUE:
				cle = "LRUB-" + idRubrique;
				break;
			case LISTE_OBJETS:
				cle = "LOBJ-" + idRubrique; 
				break;
		}
		return cle;
	}
	
	/**
	 * Only the text before the first '_' is matched: "RV_7" gives "RV_", hence RUBRIQUE_VOLATILE.
	 * The match is exact, so "R_" and "RV_" never mix. Empty or unknown text gives NONE.
	 */
	static public CNUpdateCode getUpdateCodeForString(String string) {
		String[] tmpString = string.split("_");
		if (tmpString.length >= 1) {
			string = tmpString[0];
		}
		string += "_";
		CNUpdateCode updateCode = CNUpdateCode.NONE;
		if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.NONE, ""))) {
			updateCode = CNUpdateCode.NONE;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.FULL, ""))) {
			updateCode = CNUpdateCode.FULL;
		}  else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.ESPACE_PUBLICITE, ""))) {
			updateCode = CNUpdateCode.ESPACE_PUBLICITE;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.RUBRIQUE, ""))) {
			updateCode = CNUpdateCode.RUBRIQUE;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.RUBRIQUE_VOLATILE, ""))) {
			updateCode = CNUpdateCode.RUBRIQUE_VOLATILE;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.FICHE, ""))) {
			updateCode = CNUpdateCode.FICHE;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.MULTIMEDIA, ""))) {
			updateCode = CNUpdateCode.MULTIMEDIA;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.CHARGEMENT, ""))) {
			updateCode = CNUpdateCode.CHARGEMENT;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.UTILISATEUR, ""))) {
			updateCode = CNUpdateCode.UTILISATEUR;
		} else if (string.equals(UpdateManager.getStringForUpdateCodeWithId(CNUpdateCode.PROGRAMME, ""))) {
			updateCode = CNUpdateCode.PROGRAMME;
		} else {
			updateCode = CNUpdateCode.NONE;
		}

		return updateCode;
	}
	
	/**
	 * Returns the part between the first and second '_'. "F_3-12" gives "3-12", an Id holding '_'
	 * is cut there, and "G_" gives null.
	 */
	static public String getUpdateIdForString(String string) {
		String[] tmpString = string.split("_");
		if (tmpString.length <= 1) {
			return null;
		}
		return tmpString[1];
	}

	/**
	 * Cette fonction démarre les vérifications, téléchargement et intégration d'un updateCode sur un objet defini par un ID.
	* Cependant, c’est le controleur associé à ce download qui doit déterminer si ce code de mise à jour doit être téléchargé.
	 * @param updateCode Le type de mise à jour
	 * @param Id l'identifiant lié à la mise à jour
	 * @param aController le controleur de la demande de mise à jour
	 */
	public boolean launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode updateCode, String Id, UpdateManagerController aController) {
		return this.launchUpdateProcessWithUpdateCodeAndIdOnContext(updateCode, Id, aController, false);
	}
	
	/**
	 * Cette fonction démarre les vérifications, téléchargement et intégration d'un updateCode sur un objet defini par un ID.
	* Cependant, c’est le controleur associé à ce download qui doit déterminer si ce code de mise à jour doit être téléchargé.
	 * @param updateCode Le type de mise à jour
	 * @param Id l'identifiant lié à la mise à jour
	 * @param aController le controlleur de la demande de mise à jour
	 * @param force true pour forcer la vérification
	 * @return false si une mise à jour est déjà en cours pour ce code et cet identifiant
	 */
	public boolean launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode updateCode, String Id, UpdateManagerController aController, boolean force) {
		String updateCodeAndID = UpdateManager.getStringForUpdateCodeWithId(updateCode, Id);
		
		if (updateCodeAndID != null) {
			UpdateDownloader currentDownloader = updateDownloaders.get(updateCodeAndID);
			UpdateIntegrator currentIntegrator = updateIntegrators.get(updateCodeAndID);

			// Only one process per key. While its downloader or its integrator is registered,
			// further requests are refused with false.
			if (currentDownloader == null && currentIntegrator == null) {
				// Each check adds one. Check done or failed, download finished (either way) and
				// cancel each take one back. The count never goes below zero.
				this.incrementeNbCheck();
				UpdateDownloader ud = new UpdateDownloader(this.getContext());
				// Registered before the check starts, so a callback fired during the check finds
				// the entry.
				updateDownloaders.put(updateCodeAndID, ud);
				ud.checkIfUpdateCodeWithIdDelegate(updateCode, Id, this, aController, force);
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Cette fonction annule le téléchargement en cours qui pourrait avoir été engagé pour cet updateCode et pour cet id.
	 * @param updateCode Type de mise à jour
	 * @param Id Identifiant associé à la mise à jour
	 */
	public void cancelUpdateWithUpdateCodeAndIdOnContext(CNUpdateCode updateCode, String Id) {
		String updateCodeAndID = UpdateManager.getStringForUpdateCodeWithId(updateCode, Id);
		UpdateDownloader d = updateDownloaders.get(updateCodeAndID);
		if (d != null) {
			d.cancelDownload(updateCodeAndID);
		}
	}
	
	/**
	 * Cette fonction recherche les vérifications et/ou tous les téléchargements en cours pour aController et les annule/supprime.
	 * @param aController le controlleur qui va être enlevé de la liste
	 */
	public void removeControllerFromDownloaders(UpdateManagerController aController){

		ArrayList<HashMap<String,Object>> toRemove = new ArrayList<HashMap<String,Object>>();
		// Pending checks whose "controller" entry is this controller are dropped.
		for (HashMap<String,Object> dict:delayedCheck) {
			Context tmp = (Context)dict.get("controller");
			if (tmp == aController) {
				toRemove.add(dict);
			}
		}
		delayedCheck.removeAll(toRemove);

		Log.i("debug2","Passage dans le Remove");
		for (UpdateDownloader d:updateDownloaders.values()) {
			// Cancels each download this controller owns and detaches the controller from it.
			if (d.getController() == aController) {
				d.cancelDownload(d.getCurrentUpdateCode().toString());
				d.setController(null);
			}
		}
	}
	
	public void incrementeNbCheck() {
		this.nbCheckEnCours++;
	}
	
	public void decrementeNbCheck() {
		if (nbCheckEnCours > 0) nbCheckEnCours--;
	}

	@Override
	public void updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID, boolean upToDate) {
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_CHECK_FINISHED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, ID);
		data.put(UpdateManager.KEY_IS_UP_TO_DATE, upToDate);

		// Observers are notified before the check count is lowered.
		this.notifyObservers(data);
		this.decrementeNbCheck();
	}

	@Override
	public void updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID, String error) {
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_CHECK_FINISHED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, ID);
		// A failed check is reported as up to date, with KEY_ERROR added only when an error text
		// exists.
		data.put(UpdateManager.KEY_IS_UP_TO_DATE, true);
		if (error != null) {
			data.put(UpdateManager.KEY_ERROR, error);
		}
		
		this.notifyObservers(data);
		this.decrementeNbCheck();
	}


	@Override
	public void updateDownloaderProgressChangedForUpdateCodeWithId(UpdateDownloader anUpdateDownloader, Integer progress, CNUpdateCode updateCode, String ID) {
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_PROGRESS_CHANGED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, ID);
		data.put(UpdateManager.KEY_PROGRESS, progress);
		
		this.notifyObservers(data);
	}

	@Override
	public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID) {
		// The downloader entry is dropped before the integrator is registered, so the key stays
		// busy through integration. With no downloaded data the process ends here without an
		// integration notification.
		updateDownloaders.remove(getStringForUpdateCodeWithId(updateCode, ID));
		
		this.decrementeNbCheck();
		if (anUpdateDownloader.getDownloadedData() != null) {
			UpdateIntegrator ui = new UpdateIntegrator();
			
			ui.setCurrentId(ID);
			ui.setCurrentUpdateCode(updateCode);
			ui.setDelegate(this);
			
			updateIntegrators.put(UpdateManager.getStringForUpdateCodeWithId(updateCode, ID), ui);
			// Downloaded data is always integrated as ZIP.
			ui.processDataOfType(anUpdateDownloader.getDownloadedData(), CNUpdateFileType.ZIP);
		}
	}

	@Override
	public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID, String error) {
		updateDownloaders.remove(getStringForUpdateCodeWithId(updateCode, ID));
		this.decrementeNbCheck();
	}

	@Override
	public void updateIntegratorDidiFinishIntegrationOfUpdateDated(UpdateIntegrator anUpdateIntegrator, Date date) {
		String clearCacheID = null;
		CNUpdateCode updateCode = anUpdateIntegrator.getCurrentUpdateCode();
		String Id = anUpdateIntegrator.getCurrentID();
		String updateCodeWithID = getStringForUpdateCodeWithId(updateCode, Id);

		// Dropped first so a new request for the same key can start as soon as integration ends.
		updateIntegrators.remove(updateCodeWithID);
		
		CNUpdateCode oldUpdateCode = UpdateManager.getUpdateCodeForString(updateCodeWithID);
		if (oldUpdateCode == CNUpdateCode.FICHE) {
			clearCacheID = UpdateManager.getUpdateIdForString(updateCodeWithID);
		}
		if (clearCacheID == null) {
			if (updateCode == CNUpdateCode.RUBRIQUE) {
			}
			else if (updateCode == CNUpdateCode.FULL) {
			}
		}
		
		File majFile = BDAccess.getMajFilePath();
		Properties majInfos = new Properties();
		
		// Existing dates are loaded so the rewrite below keeps the other keys. A missing file
		// starts from an empty set.
		if (majFile.exists()) {
			try {
				majInfos.loadFromXML(new FileInputStream(majFile));
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Enregistre la date d'intégration de cette mise à jour
		majInfos.setProperty(updateCodeWithID, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
		try {
			FileOutputStream fos = new FileOutputStream(majFile);
			majInfos.storeToXML(fos, "");
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Cached check results are cleared by key prefix. A section update clears section,
		// volatile-section, record and media keys, since section and record dates are derived from
		// section dates.
		if (updateCode == CNUpdateCode.FULL) {
			UpdateDownloader.clearLastCheckedUpdateCodeResults(null);
		} else if (updateCode == CNUpdateCode.RUBRIQUE || updateCode == CNUpdateCode.RUBRIQUE_VOLATILE) {
			UpdateDownloader.clearLastCheckedUpdateCodeResults("R_");
			UpdateDownloader.clearLastCheckedUpdateCodeResults("RV_");
			UpdateDownloader.clearLastCheckedUpdateCodeResults("F_");
			UpdateDownloader.clearLastCheckedUpdateCodeResults("M_");
		}
		
		HashMap<String, Object> data = new HashMap<String, Object>(3);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_INTEGRATION_FINISHED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, Id);
		
		this.notifyObservers(data);
	}

	@Override
	public void updateIntegratorDidiFailIntegrationWithError(UpdateIntegrator anUpdateIntegrator, String error) {
		CNUpdateCode updateCode = anUpdateIntegrator.getCurrentUpdateCode();
		String Id = anUpdateIntegrator.getCurrentID();
		String updateCodeWithID = getStringForUpdateCodeWithId(updateCode, Id);
		updateIntegrators.remove(updateCodeWithID);
		
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		// Failure uses the same notification as success. Observers tell them apart by the presence
		// of KEY_ERROR.
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_INTEGRATION_FINISHED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, Id);
		if (error != null) {
			data.put(UpdateManager.KEY_ERROR, error);
		}
		
		this.notifyObservers(data);
	}

	
	private static <T> T getTypedValueForKeyInNotification(Class<T> t, HashMap<?, ?> notification, String key) {
		Object o = notification.get(key);
		// For String and Boolean, both final, this means an exact class match. A missing key or
		// any other type gives null.
		if (o != null && o.getClass().isAssignableFrom(t)) {
			return t.cast(o);
		} else {
			return null;
		}
	}

	public static String getStringForKeyInNotification(HashMap<?, ?> notification, String key) {
		return UpdateManager.getTypedValueForKeyInNotification(String.class, notification, key);
	}

	public static Boolean getBooleanForKeyInNotification(HashMap<?, ?> notification, String key) {
		return UpdateManager.getTypedValueForKeyInNotification(Boolean.class, notification, key);
	}

	@Override
	public void updateIntegratorProgressChangedForUpdateCodeWithId(UpdateIntegrator anUpdateIntegrator, Integer progress, CNUpdateCode updateCode, String ID) {
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_PROGRESS_CHANGED);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, ID);
		data.put(UpdateManager.KEY_PROGRESS_INTEGRATOR, progress);
		
		this.notifyObservers(data);
	}

	@Override
	public void updateDownloaderCheckedUpdateCodeWithIdCancel(UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID) {

		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put(UpdateManager.KEY_NOTIFICATION, UpdateManager.NOTIFICATION_CANCEL);
		data.put(UpdateManager.KEY_UPDATE_CODE, updateCode);
		data.put(UpdateManager.KEY_ID, ID);

		this.notifyObservers(data);
		// Observers are notified before the entry is removed and the count lowered.
		updateDownloaders.remove(getStringForUpdateCodeWithId(updateCode, ID));
		
		this.decrementeNbCheck();
	}
}
