-- Ads (pub.sqlite), keys E_<espace>: id_pub 1 for the loading screen (E_CHRG), id_pub 2 for the
-- list of rubrique 4, Restaurants (E_LOBJ-4); 3 and 4 below.

-- @pack J-2 08:00
INSERT INTO publicite VALUES (1, 'CHRG', '{"img":{"type":"image_file","w":320,"h":50,"value":"' || png_b64(320, 50, 'f9a825') || '"}}', NULL, NULL);
INSERT INTO publicite VALUES (2, 'LOBJ-4', '{"img":{"type":"image_file","w":320,"h":50,"value":"' || png_b64(320, 50, '795548') || '"}}', NULL, NULL);

-- @pack J-1 08:00
-- id_pub 3, an HTML ad for the list of rubrique 12, Musées (E_LOBJ-12), linking to its three museums;
-- id_pub 4, a Google ad for the list of rubrique 11, Monuments (E_LOBJ-11), whose ad unit comes
-- from its parent rubrique 1 in misc/map_rub_idba.json.
INSERT INTO publicite VALUES (3, 'LOBJ-12', '{"h":{"type":"html","value":"<h1>Les musées de Troyes</h1>"}}',
 'cnv-pub://application/list_objets/LIEU-0000000003,LIEU-0000000004,LIEU-0000000005', NULL);
INSERT INTO publicite VALUES (4, 'LOBJ-11', '{"idba":{"value":""},"idba_auto":{"value":"1"}}', NULL, NULL);
