-- Main database (main.sqlite): the guide's content, read through BDAccess.open().
-- Created by BDAccess.updateDataBaseIfNeeded() when the file is missing; statements end with ';'.
-- Update packs (UpdateIntegrator) are sqlite files holding PB_Meta(dbname, date) -- dbname is the
-- file name ('main.sqlite'), date 'yyyy-MM-dd HH:mm:ss zzz' -- and tables named as below, with the
-- same primary keys (any subset of the other columns) plus pb_sql_operation_type
-- (1 insert, 2 update, 3 delete); in an update a NULL keeps the old value, '-pbsetnull-' clears it.
-- Object ids: 'LIEU-0000000001', 'EVMT-0000000001', 'VISI-0000000001' (Objet.getIdFromTypeAndId).
-- Dates: 'yyyy-MM-dd HH:mm:ss'. Booleans: 0/1.

-- Rubriques; id_rubrique_pere 0 for a root; tri: ALPHA, DIST, DATE, DDESC or USER
-- (Rubrique.getTriValueForString); a libelle starting with '#' is a zone.
CREATE TABLE rubrique (id_rubrique INTEGER PRIMARY KEY, id_rubrique_pere INTEGER DEFAULT 0, libelle TEXT, image BLOB, image_tous BLOB, epingle BLOB, ordre INTEGER DEFAULT 0, tri TEXT, is_volatile INTEGER DEFAULT 0);

-- Objects (places, events, visits). informations may start with the extradata header
-- '<!-- [[extradata]]{"sections":[...],"override_onglet_auto":true}[[/extradata]] -->'.
-- trace: a visit's JSON trace. date_debut/date_fin: an event's period.
CREATE TABLE objet (id_objet TEXT PRIMARY KEY, libelle TEXT, description_detaillee TEXT, description_resumee TEXT, qualification TEXT, image BLOB, adresse TEXT, cp TEXT, ville TEXT, informations TEXT, latitude REAL, longitude REAL, tel TEXT, email TEXT, trace TEXT, date_debut TEXT, date_fin TEXT);

-- Rubriques of each object.
CREATE TABLE objet_rubrique (id_objet TEXT, id_rubrique INTEGER, PRIMARY KEY (id_objet, id_rubrique));

-- Objects (places) linked to an event.
CREATE TABLE evenement_objet (id_evenement TEXT, id_objet TEXT, PRIMARY KEY (id_evenement, id_objet));

-- Steps of a visit (id_visite: the visit's number, Objet.getNumId), in ordre.
CREATE TABLE etape (id_visite INTEGER, id_etape INTEGER, id_objet TEXT, libelle TEXT, ordre INTEGER DEFAULT 0, PRIMARY KEY (id_visite, id_etape));

-- Media of an object; type_multimedia is the Multimedia.Type code (image, audio, video, game,
-- special offer); data NULL until downloaded; bloque 1: shown only when blocked content is asked.
CREATE TABLE multimedia (id_multimedia INTEGER PRIMARY KEY, id_objet TEXT, type_multimedia TEXT, data BLOB, desc_lang TEXT, ordre INTEGER DEFAULT 0, date_derniere_modification TEXT, bloque INTEGER DEFAULT 0);

-- Guide settings read by CnCore: princIsLast, nmagikFirst (valeur '1' for true).
CREATE TABLE parametre (cle TEXT PRIMARY KEY, valeur TEXT);
