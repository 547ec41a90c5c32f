-- Ads database (pub.sqlite), read through BDAccess.openDbPub(); created by
-- BDAccess.updateDataBaseIfNeeded() when missing. Packs: PB_Meta dbname 'pub.sqlite' (see schema_main.sql).
-- espace: 'CHRG' (loading screen), 'LRUB-<idRubrique>', 'LOBJ-<idRubrique>' (Publicite.PREFIX_*).
-- json_pub: the ad as Publicite.creerPublicite reads it, e.g.
-- {"img":{"type":"image_file","w":320,"h":50,"value":"<base64>"}}; json_action: what a click does.
CREATE TABLE publicite (id_pub INTEGER PRIMARY KEY, espace TEXT, json_pub TEXT, url_action TEXT, json_action TEXT);
