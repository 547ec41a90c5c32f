-- User database (user.sqlite), read through BDAccess.openDbUser(); created by
-- BDAccess.updateDataBaseIfNeeded() when missing. Packs: PB_Meta dbname 'user.sqlite' (see schema_main.sql).
-- Favourites: object ids added from the fiche (date_ajout 'yyyy-MM-dd HH:mm:ss').
CREATE TABLE favoris (id_objet TEXT PRIMARY KEY, date_ajout TEXT);

-- Programmes and the objects each one lists, in ordre.
CREATE TABLE programme (id_programme TEXT PRIMARY KEY, libelle TEXT);
CREATE TABLE programme_objet (id_programme TEXT, id_objet TEXT, ordre INTEGER DEFAULT 0, PRIMARY KEY (id_programme, id_objet));

-- The user logged in on this device (UserManager), at most one row.
CREATE TABLE utilisateur (email_utilisateur TEXT PRIMARY KEY);
