-- The events (main.sqlite, key CHRG_, also in G_), dated from the day the server started (J):
--   EVMT-0000000001 today, EVMT-0000000002 tomorrow, EVMT-0000000003 in 3 days,
--   EVMT-0000000004 from J+10 to J+12; all in rubrique 2 (Agenda), each linked to a place.

-- @pack J 00:00
INSERT INTO objet (id_objet, libelle, description_detaillee, description_resumee, image, adresse, cp, ville, latitude, longitude, date_debut, date_fin) VALUES
 ('EVMT-0000000001', 'Visite des vitraux', '<p>Visite commentée des vitraux de la cathédrale.</p>', 'Visite commentée.', png(64, 48, 'c62828'), 'Place Saint-Pierre', '10000', 'Troyes', 48.2989, 4.0797, jour(0, '10:00'), jour(0, '12:00')),
 ('EVMT-0000000002', 'Concert d''orgue', '<p>Récital à Sainte-Madeleine.</p>', 'Récital.', png(64, 48, 'ad1457'), 'Rue de la Madeleine', '10000', 'Troyes', 48.2966, 4.0700, jour(1, '20:30'), jour(1, '22:00')),
 ('EVMT-0000000003', 'Atelier outils anciens', '<p>Démonstration à la Maison de l''Outil.</p>', 'Atelier.', png(64, 48, 'd84315'), '7 rue de la Trinité', '10000', 'Troyes', 48.2977, 4.0735, jour(3, '14:00'), jour(3, '17:00')),
 ('EVMT-0000000004', 'Nuits de Champagne', '<p>Festival de chanson.</p>', 'Festival.', png(64, 48, '6d4c41'), 'Centre-ville', '10000', 'Troyes', 48.2970, 4.0740, jour(10, '18:00'), jour(12, '23:00'));
INSERT INTO objet_rubrique VALUES ('EVMT-0000000001', 2), ('EVMT-0000000002', 2), ('EVMT-0000000003', 2), ('EVMT-0000000004', 2);
INSERT INTO evenement_objet VALUES ('EVMT-0000000001', 'LIEU-0000000001'), ('EVMT-0000000002', 'LIEU-0000000002'),
 ('EVMT-0000000003', 'LIEU-0000000003'), ('EVMT-0000000004', 'LIEU-0000000006');
