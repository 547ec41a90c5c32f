-- The guide (main.sqlite), around Troyes (48.29N 4.07E).
-- Update keys: G_ (all of it but the media data), G_I (all of it with the images' data),
-- M_<id_objet>,<type> (one object's media with data), R_<id>, F_<id> (see server.py, scope()).
--
-- Ids used by the tests:
--   rubriques   1 Visiter (root) > 11 Monuments, 12 Musées; 3 Balades (root); 4 Restaurants (root,
--               30 objects LIEU-0000000101..130, "Restaurant 01".."Restaurant 30", an ad LOBJ-4);
--               2 Agenda (root, the events: see evenements.sql)
--   places      LIEU-0000000001 Cathédrale (3 images, an audio, a video URL), -02 Sainte-Madeleine
--               (1 image), -03 Maison de l'Outil, -04 Musée d'Art moderne, -05 Hôtel de Vauluisant,
--               -06 Ruelle des Chats, -07 Basilique Saint-Urbain
--   visit       VISI-0000000001 "Le bouchon de Champagne", 5 steps (etape id_visite 1, id_etape 1..5)
--               on LIEU-01..05, 1 image
--   media       id_multimedia 1-3 images of LIEU-01, 4 audio of LIEU-01, 5 video URL of LIEU-01,
--               6 image of LIEU-02, 7 image of VISI-01

-- @pack J-2 08:00
INSERT INTO parametre VALUES ('princIsLast', '0');
INSERT INTO parametre VALUES ('nmagikFirst', '0');

INSERT INTO rubrique VALUES (1, 0, 'Visiter', png(48, 48, '2e7d32'), png(48, 48, '66bb6a'), png(16, 24, '2e7d32'), 1, 'ALPHA', 0);
INSERT INTO rubrique VALUES (11, 1, 'Monuments', png(48, 48, '1565c0'), NULL, png(16, 24, '1565c0'), 1, 'ALPHA', 0);
INSERT INTO rubrique VALUES (12, 1, 'Musées', png(48, 48, '6a1b9a'), NULL, png(16, 24, '6a1b9a'), 2, 'DIST', 0);
INSERT INTO rubrique VALUES (2, 0, 'Agenda', png(48, 48, 'c62828'), NULL, png(16, 24, 'c62828'), 2, 'DATE', 0);
INSERT INTO rubrique VALUES (3, 0, 'Balades', png(48, 48, 'ef6c00'), NULL, png(16, 24, 'ef6c00'), 3, 'USER', 0);
INSERT INTO rubrique VALUES (4, 0, 'Restaurants', png(48, 48, '795548'), NULL, png(16, 24, '795548'), 4, 'ALPHA', 0);

INSERT INTO objet (id_objet, libelle, description_detaillee, description_resumee, qualification, image, adresse, cp, ville, informations, latitude, longitude, tel, email) VALUES
 ('LIEU-0000000001', 'Cathédrale Saint-Pierre-et-Saint-Paul', '<p>Gothique, bâtie du XIIIe au XVIIe siècle, célèbre pour ses 1500 m² de vitraux.</p>', 'Cathédrale gothique aux vitraux remarquables.', 'Monument historique', png(64, 48, '1565c0'), 'Place Saint-Pierre', '10000', 'Troyes', 'Ouvert tous les jours de 9h à 18h. Entrée libre.', 48.2989, 4.0797, '03 25 76 98 18', 'cathedrale@example.org'),
 ('LIEU-0000000002', 'Église Sainte-Madeleine', '<p>La plus ancienne église de Troyes et son jubé de pierre.</p>', 'Un jubé flamboyant unique.', 'Monument historique', png(64, 48, '3949ab'), 'Rue de la Madeleine', '10000', 'Troyes', 'Ouvert du mardi au dimanche.', 48.2966, 4.0700, '03 25 73 82 90', NULL),
 ('LIEU-0000000003', 'Maison de l''Outil et de la Pensée ouvrière', '<p>Des milliers d''outils dans l''hôtel de Mauroy.</p>', 'Musée de l''outil.', 'Musée de France', png(64, 48, '6a1b9a'), '7 rue de la Trinité', '10000', 'Troyes', 'Ouvert tous les jours de 10h à 18h.', 48.2977, 4.0735, '03 25 73 28 26', NULL),
 ('LIEU-0000000004', 'Musée d''Art moderne', '<p>Derain, Braque, Picasso dans l''ancien palais épiscopal.</p>', 'Art moderne.', 'Musée de France', png(64, 48, '8e24aa'), 'Place Saint-Pierre', '10000', 'Troyes', NULL, 48.2993, 4.0793, NULL, NULL),
 ('LIEU-0000000005', 'Hôtel de Vauluisant', '<p>Musée de la bonneterie et de l''art troyen.</p>', 'Bonneterie et Beau XVIe.', 'Musée de France', png(64, 48, 'ab47bc'), '4 rue de Vauluisant', '10000', 'Troyes', NULL, 48.2961, 4.0702, NULL, NULL),
 ('LIEU-0000000006', 'Ruelle des Chats', '<p>Une ruelle si étroite que les chats passent d''un toit à l''autre.</p>', 'Ruelle médiévale.', NULL, png(64, 48, '00838f'), 'Ruelle des Chats', '10000', 'Troyes', NULL, 48.2968, 4.0745, NULL, NULL),
 ('LIEU-0000000007', 'Basilique Saint-Urbain', '<p>Chef-d''œuvre du gothique rayonnant.</p>', 'Gothique rayonnant.', 'Monument historique', png(64, 48, '0277bd'), 'Place Vernier', '10000', 'Troyes', NULL, 48.2965, 4.0770, NULL, NULL),
 ('LIEU-0000000008', 'Ancien office de tourisme', '<p>Fermé.</p>', 'Fermé.', NULL, NULL, 'Rue Mignard', '10000', 'Troyes', NULL, 48.2970, 4.0740, NULL, NULL);

INSERT INTO objet_rubrique VALUES ('LIEU-0000000001', 11), ('LIEU-0000000002', 11), ('LIEU-0000000006', 11),
 ('LIEU-0000000007', 11), ('LIEU-0000000008', 11), ('LIEU-0000000003', 12), ('LIEU-0000000004', 12),
 ('LIEU-0000000005', 12), ('LIEU-0000000001', 1);

-- The visit and its 5 steps.
INSERT INTO objet (id_objet, libelle, description_detaillee, description_resumee, image, ville, latitude, longitude) VALUES
 ('VISI-0000000001', 'Le bouchon de Champagne', '<p>Le centre ancien, en forme de bouchon de champagne, en cinq étapes.</p>', 'Balade dans le vieux Troyes.', png(64, 48, 'ef6c00'), 'Troyes', 48.2975, 4.0750);
INSERT INTO objet_rubrique VALUES ('VISI-0000000001', 3);
INSERT INTO etape VALUES (1, 1, 'LIEU-0000000001', 'La cathédrale', 1), (1, 2, 'LIEU-0000000004', 'Le musée d''Art moderne', 2),
 (1, 3, 'LIEU-0000000003', 'La Maison de l''Outil', 3), (1, 4, 'LIEU-0000000005', 'L''hôtel de Vauluisant', 4),
 (1, 5, 'LIEU-0000000002', 'Sainte-Madeleine', 5);

-- 30 restaurants (a list of 25 + "next 5"), spread over the centre.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 30)
INSERT INTO objet (id_objet, libelle, description_detaillee, description_resumee, image, adresse, cp, ville, latitude, longitude, tel)
SELECT printf('LIEU-%010d', 100 + i), printf('Restaurant %02d', i), printf('<p>Cuisine champenoise, table n°%d.</p>', i),
 'Cuisine champenoise.', png(32, 32, '795548'), printf('%d rue Émile Zola', i), '10000', 'Troyes',
 48.2940 + i * 0.0003, 4.0650 + (i % 7) * 0.0012, printf('03 25 00 00 %02d', i) FROM n;
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 30)
INSERT INTO objet_rubrique SELECT printf('LIEU-%010d', 100 + i), 4 FROM n;

-- Media rows; their data comes with G_I (images) or M_ keys (audio, video).
INSERT INTO multimedia (id_multimedia, id_objet, type_multimedia, data, desc_lang, ordre, date_derniere_modification, bloque) VALUES
 (1, 'LIEU-0000000001', 'I', NULL, 'La façade', 1, jour(-2, '08:00'), 0),
 (2, 'LIEU-0000000001', 'I', NULL, 'La nef', 2, jour(-2, '08:00'), 0),
 (3, 'LIEU-0000000001', 'I', NULL, 'Les vitraux', 3, jour(-2, '08:00'), 0),
 (4, 'LIEU-0000000001', 'A', wav(500, 440), 'Commentaire audio', 1, jour(-2, '08:00'), 0),
 (5, 'LIEU-0000000001', 'V', CAST('http://127.0.0.1:8765/media/cathedrale.mp4' AS BLOB), 'La cathédrale en vidéo', 1, jour(-2, '08:00'), 0),
 (6, 'LIEU-0000000002', 'I', NULL, 'Le jubé', 1, jour(-2, '08:00'), 0),
 (7, 'VISI-0000000001', 'I', NULL, 'Le bouchon', 1, jour(-2, '08:00'), 0);

-- @pack J-2 09:00
-- The diaporama: the images' data.
UPDATE multimedia SET data = png(160, 120, '1565c0') WHERE id_multimedia = 1;
UPDATE multimedia SET data = png(160, 120, '283593') WHERE id_multimedia = 2;
UPDATE multimedia SET data = png(160, 120, '0d47a1') WHERE id_multimedia = 3;
UPDATE multimedia SET data = png(160, 120, '3949ab') WHERE id_multimedia = 6;
UPDATE multimedia SET data = png(160, 120, 'ef6c00') WHERE id_multimedia = 7;

-- @pack J-1 08:00
-- A later edit: a text changed, a column cleared, an object removed.
UPDATE objet SET description_resumee = 'Musée de l''outil et des métiers.' WHERE id_objet = 'LIEU-0000000003';
UPDATE objet SET tel = NULL WHERE id_objet = 'LIEU-0000000002';
DELETE FROM objet_rubrique WHERE id_objet = 'LIEU-0000000008';
DELETE FROM objet WHERE id_objet = 'LIEU-0000000008';
