-- Stand-in for the store's envelope database (DBF files over SMB/NFS at the store), as H2 runs it:
-- the tables and columns PainelEntradaController's SQL uses. ConectaDBF opens it from the setting
-- -Dphotokiosk.urldbf=jdbc:h2:mem:envelopes;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/envelopes.sql'
-- (run from the project folder), which runs this script on each connection: the tables are made
-- once and the sample rows are added to an empty table only.

-- The store's envelopes by customer phone; open ones have neither CUPOM nor NC.
CREATE TABLE IF NOT EXISTS nce00200 (NOENV VARCHAR(7), DE DATE, DS DATE, CODCLI VARCHAR(5), TEL VARCHAR(15),
    CUPOM VARCHAR(10), NC VARCHAR(10));
-- The envelopes taken at the kiosk: enveloba for server "02" (numbers 1...), envelogv for "01" (6...).
CREATE TABLE IF NOT EXISTS enveloba (NOENV VARCHAR(7), OS VARCHAR(40), CODCLI VARCHAR(5), DE DATE, HE VARCHAR(5),
    LE VARCHAR(2), CODCLIS VARCHAR(12), EMAIL VARCHAR(80), DTSI DATE, SINAL DECIMAL(10, 2), CVE VARCHAR(2),
    NOME VARCHAR(40), TEL VARCHAR(15));
CREATE TABLE IF NOT EXISTS envelogv AS SELECT * FROM enveloba WITH NO DATA;

INSERT INTO nce00200 SELECT * FROM (VALUES
    ('100118', DATE '2025-06-02', NULL, '01021', '(31) 98765-4321', NULL, NULL),
    ('100118', DATE '2025-06-02', NULL, '01021', '(31) 98765-4321', NULL, NULL),
    ('100097', DATE '2025-05-20', NULL, '01021', '(31) 98765-4321', NULL, NULL),
    ('100051', DATE '2025-04-11', DATE '2025-04-12', '01021', '(31) 98765-4321', '004512', NULL),
    ('600204', DATE '2025-05-30', NULL, '00877', '(31) 3222-1100', NULL, NULL))
    WHERE NOT EXISTS (SELECT 1 FROM nce00200);
INSERT INTO enveloba (NOENV, OS, CODCLI, LE, DTSI, SINAL, NOME, TEL) SELECT * FROM (VALUES
    ('100097', '5120_1_3', '01021', '02', DATE '2025-05-20', 20.00, 'Ana Souza', '(31) 98765-4321'),
    ('100118', '5188_1_4', '01021', '02', DATE '2025-06-02', 0.00, 'Ana Souza', '(31) 98765-4321'),
    ('100121', '5190_2_1', '09903', '02', DATE '2025-06-03', 15.50, 'Bruno Lima', '(31) 99876-5432'))
    WHERE NOT EXISTS (SELECT 1 FROM enveloba);
INSERT INTO envelogv (NOENV, OS, CODCLI, LE, DTSI, SINAL, NOME, TEL) SELECT * FROM (VALUES
    ('600204', '5101_3_1', '00877', '01', DATE '2025-05-30', 0.00, 'Carla Dias', '(31) 3222-1100'))
    WHERE NOT EXISTS (SELECT 1 FROM envelogv);
