-- Ads (pub.sqlite), keys E_<espace>: id_pub 1 for the loading screen (E_CHRG), id_pub 2 for the
-- list of rubrique 4, Restaurants (E_LOBJ-4).

-- @pack J-2 08:00
INSERT INTO publicite VALUES (1, 'CHRG', '{"img":{"type":"image_file","w":320,"h":50,"value":"' || png_b64(320, 50, 'f9a825') || '"}}', NULL, NULL);
INSERT INTO publicite VALUES (2, 'LOBJ-4', '{"img":{"type":"image_file","w":320,"h":50,"value":"' || png_b64(320, 50, '795548') || '"}}', NULL, NULL);
