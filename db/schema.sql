-- Database schema of the POS app (MariaDB). Load it into an empty database:
--   mariadb <db> < db/schema.sql
-- Tables and columns are those that the app's SQL reads and writes. Settings tables get
-- their columns only; their rows are data. The booking tables (Rest_hall, Rest_table,
-- Rest_booking, Rest_BookingSettings) are created by the booking screens themselves.

CREATE TABLE `Users` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Nt` varchar(100) DEFAULT '',
  `Card` varchar(100) DEFAULT '',
  `Rekv` varchar(250) DEFAULT '',
  `Level` varchar(10) DEFAULT '',
  `Kf` decimal(10,2) DEFAULT 1.00,
  `Deleted` tinyint(4) DEFAULT 0,
  `Kasx` int(11) DEFAULT 0,
  `Typex` varchar(20) DEFAULT '',
  `Tel` varchar(50) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `User_log` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Com1` varchar(250) DEFAULT '',
  `Com2` varchar(250) DEFAULT '',
  `Ndoc` varchar(50) DEFAULT '',
  `User` varchar(50) DEFAULT '',
  `Ver` varchar(20) DEFAULT '',
  `Ip` varchar(64) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Twidth` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Tname` varchar(100) DEFAULT '',
  `Cname` varchar(100) DEFAULT '',
  `Width` int(11) DEFAULT 0,
  `User` int(11) DEFAULT 0,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Settings: global, per register (Kasm) and per user.
CREATE TABLE `Conf` (
  `Nt` varchar(100) DEFAULT '',
  `Val` text
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Conf_kas` (
  `Kasm` int(11) DEFAULT 0,
  `Nt` varchar(100) DEFAULT '',
  `Val` text
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Conf_user` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `User` int(11) DEFAULT 0,
  `Nt` varchar(100) DEFAULT '',
  `Val` text,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Goods, categories and their side tables.
CREATE TABLE `Main` (
  `Code` varchar(50) NOT NULL,
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Dateadded` datetime DEFAULT NULL,
  `Sh` varchar(50) DEFAULT '',
  `Post` int(11) DEFAULT 0,
  `Crit` decimal(12,3) DEFAULT 0,
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `C2` int(11) DEFAULT 0,
  `Dopinf` int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (`Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Main_tmp` (
  `Code` varchar(50) NOT NULL,
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Dateadded` datetime DEFAULT NULL,
  `Sh` varchar(50) DEFAULT '',
  `Post` int(11) DEFAULT 0,
  `Crit` decimal(12,3) DEFAULT 0,
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `C2` int(11) DEFAULT 0,
  `Dopinf` int(11) NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Main_etax` (
  `Code` varchar(50) NOT NULL,
  `Isetax` tinyint(4) DEFAULT 0,
  PRIMARY KEY (`Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Main_desc` (
  `Code` varchar(50) NOT NULL,
  `Printer` int(11) DEFAULT 0,
  PRIMARY KEY (`Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Pictlib` (
  `Code` varchar(50) NOT NULL,
  `Fold` varchar(250) DEFAULT '',
  `Pict` varchar(250) DEFAULT '',
  PRIMARY KEY (`Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Sostav` (
  `Parent` varchar(50) DEFAULT '',
  `Code` varchar(50) DEFAULT '',
  `Quant` decimal(12,3) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Codes_to_codes` (
  `Parent` varchar(50) DEFAULT '',
  `Code` varchar(50) DEFAULT '',
  `Uktzed` tinyint(4) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Cat1` (
  `Uin` int(11) NOT NULL AUTO_INCREMENT,
  `Cat1` varchar(250) DEFAULT '',
  `Level` int(11) DEFAULT 0,
  `Puin` int(11) DEFAULT 0,
  `Pict` varchar(250) DEFAULT '',
  PRIMARY KEY (`Uin`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Cat_extra` (
  `Uin` int(11) NOT NULL,
  `K_bonus` decimal(10,2) DEFAULT NULL,
  PRIMARY KEY (`Uin`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Stock batches and batch flags.
CREATE TABLE `Fifo` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Nn` varchar(50) DEFAULT '',
  `Dat` datetime DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Hsn` (
  `Nn` varchar(50) NOT NULL,
  `Fiscal` tinyint(4) DEFAULT 0,
  PRIMARY KEY (`Nn`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Bills. Nc is the bill number everywhere.
CREATE TABLE `Cheks` (
  `Nc` bigint(20) NOT NULL AUTO_INCREMENT,
  `Sum` decimal(12,2) DEFAULT 0,
  `User` int(11) DEFAULT 0,
  `Isreturn` tinyint(4) DEFAULT 0,
  `Printed` tinyint(4) DEFAULT 0,
  `Fil` int(11) DEFAULT 0,
  `Kasm` int(11) DEFAULT 0,
  `Kas` varchar(100) DEFAULT '',
  `Dat` datetime DEFAULT NULL,
  `NcReturn` bigint(20) DEFAULT 0,
  `Oldkas` decimal(12,2) DEFAULT 0,
  `Nal` decimal(12,2) DEFAULT 0,
  `Discount` decimal(12,2) DEFAULT 0,
  `Chds` decimal(12,2) DEFAULT 0,
  PRIMARY KEY (`Nc`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Cheks_cli` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Cnc` bigint(20) DEFAULT 0,
  `Card` varchar(50) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Cheks_print` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Nc` bigint(20) DEFAULT 0,
  `Txt` mediumtext,
  `Dt` datetime DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Cheks_templ` (
  `Tc` varchar(100) NOT NULL,
  `Txt` mediumtext,
  PRIMARY KEY (`Tc`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Lines of the open (unpaid) bill.
CREATE TABLE `Andr_int` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Sprice` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Sh` varchar(50) DEFAULT '',
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `Nn` varchar(50) DEFAULT '',
  `Oldq` decimal(12,3) DEFAULT 0,
  `Newq` decimal(12,3) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `Nc` bigint(20) DEFAULT 0,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Sale and return lines of a year: `<yyyy>`, and `<yyyy>S` for the components of composite
-- goods. The code names them by the device's year and never creates them; this creates the
-- pair for the year in which the schema is loaded (built as `Year_lines`, then renamed).
CREATE TABLE `Year_lines` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Sprice` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Sh` varchar(50) DEFAULT '',
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `Nn` varchar(50) DEFAULT '',
  `Oldq` decimal(12,3) DEFAULT 0,
  `Newq` decimal(12,3) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `Nc` bigint(20) DEFAULT 0,
  `Fil` int(11) DEFAULT 0,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

SET @yr = YEAR(CURDATE());
SET @sql = CONCAT('RENAME TABLE `Year_lines` TO `', @yr, '`');
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
SET @sql = CONCAT('CREATE TABLE `', @yr, 'S` LIKE `', @yr, '`');
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;

-- Lines queued for the fiscal registers (PRRO 1 or 2); OrderTaxNum stays '' until sent.
CREATE TABLE `Fiscal` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Sprice` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Sh` varchar(50) DEFAULT '',
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `Nn` varchar(50) DEFAULT '',
  `Oldq` decimal(12,3) DEFAULT 0,
  `Newq` decimal(12,3) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `Nc` bigint(20) DEFAULT 0,
  `Fil` int(11) DEFAULT 0,
  `Printer` int(11) DEFAULT 0,
  `Nstav` int(11) DEFAULT 0,
  `OrderTaxNum` varchar(64) DEFAULT '',
  `OrderDateTime` datetime DEFAULT NULL,
  `CashRegNum` varchar(64) DEFAULT '',
  `C2` int(11) DEFAULT 0,
  `SumA` decimal(12,2) DEFAULT 0,
  `SumB` decimal(12,2) DEFAULT 0,
  `Nprro` int(11) DEFAULT 1,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Fiscal_err` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ss` decimal(12,2) DEFAULT 0,
  `Nac` decimal(12,2) DEFAULT 0,
  `Sprice` decimal(12,2) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Sh` varchar(50) DEFAULT '',
  `Cat` int(11) DEFAULT 0,
  `Noskid` int(11) DEFAULT 0,
  `Nn` varchar(50) DEFAULT '',
  `Oldq` decimal(12,3) DEFAULT 0,
  `Newq` decimal(12,3) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `Nc` bigint(20) DEFAULT 0,
  `Fil` int(11) DEFAULT 0,
  `Printer` int(11) DEFAULT 0,
  `Nstav` int(11) DEFAULT 0,
  `OrderTaxNum` varchar(64) DEFAULT '',
  `OrderDateTime` datetime DEFAULT NULL,
  `CashRegNum` varchar(64) DEFAULT '',
  `C2` int(11) DEFAULT 0,
  `SumA` decimal(12,2) DEFAULT 0,
  `SumB` decimal(12,2) DEFAULT 0,
  `Com` varchar(250) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Fiscal_zrep` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Dat` datetime DEFAULT NULL,
  `Ndoc` varchar(64) DEFAULT '',
  `Cashier` varchar(100) DEFAULT '',
  `Xml` mediumtext,
  `Module` varchar(50) DEFAULT '',
  `Rsum` decimal(12,2) DEFAULT 0,
  `Tax1` decimal(12,2) DEFAULT 0,
  `Tax2` decimal(12,2) DEFAULT 0,
  `Txt` mediumtext,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Excise stamps of bill lines, and of parked bills.
CREATE TABLE `Main_etax_hist` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Etax` varchar(250) DEFAULT '',
  `Ndoc` bigint(20) DEFAULT 0,
  `Kasm` int(11) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Main_etax_hist_otl` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Etax` varchar(250) DEFAULT '',
  `Ndoc` bigint(20) DEFAULT 0,
  `Kasm` int(11) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Parked bills (Noc = parked number per register).
CREATE TABLE `Otlcheks` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ei` int(11) DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Noc` int(11) DEFAULT 0,
  `Kasm` int(11) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Discounts, client cards, bonuses and debts.
CREATE TABLE `Disc_use` (
  `Ind` bigint(20) DEFAULT 0,
  `Tdisc` varchar(50) DEFAULT '',
  `Discount` decimal(10,2) DEFAULT 0,
  `Ncard` varchar(50) DEFAULT '',
  `Yr` varchar(10) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Discount_cards` (
  `Code` varchar(50) NOT NULL,
  `Df` varchar(100) DEFAULT '',
  `Di` varchar(100) DEFAULT '',
  `Do` varchar(100) DEFAULT '',
  `Disc` decimal(10,2) DEFAULT 0,
  `Tel` varchar(50) DEFAULT '',
  `Isdolg` tinyint(4) DEFAULT 0,
  `Maxdolg` decimal(12,2) DEFAULT 0,
  `Bonus` decimal(12,2) DEFAULT 0,
  `Bonus_p` decimal(10,2) DEFAULT 0,
  `Sumpok` decimal(12,2) DEFAULT 0,
  PRIMARY KEY (`Code`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Discount_breport` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Card` varchar(50) DEFAULT '',
  `Old` decimal(12,2) DEFAULT 0,
  `Sum` decimal(12,2) DEFAULT 0,
  `Ndoc` varchar(50) DEFAULT '',
  `Com1` varchar(250) DEFAULT '',
  `Com2` varchar(250) DEFAULT '',
  `User` int(11) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `Ifrom` varchar(50) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Discount_dolg` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nc` bigint(20) DEFAULT 0,
  `Sum` decimal(12,2) DEFAULT 0,
  `Opl` decimal(12,2) DEFAULT 0,
  `Dateadded` datetime DEFAULT NULL,
  `Lastopl` datetime DEFAULT NULL,
  `User` int(11) DEFAULT 0,
  `Ifrom` varchar(50) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Cash registers: balances, movements and the split of mixed payments.
CREATE TABLE `Kas` (
  `Kas` varchar(100) NOT NULL,
  `Sum` decimal(12,2) DEFAULT 0,
  PRIMARY KEY (`Kas`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Kas_report` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Kasm` int(11) DEFAULT 0,
  `Kas` varchar(100) DEFAULT '',
  `Sum` decimal(12,2) DEFAULT 0,
  `Old` decimal(12,2) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  `User` int(11) DEFAULT 0,
  `Com1` varchar(250) DEFAULT '',
  `Com2` varchar(250) DEFAULT '',
  `Tdoc` varchar(100) DEFAULT '',
  `Ndoc` bigint(20) DEFAULT 0,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Kas_soplata` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Ndoc` bigint(20) DEFAULT 0,
  `Nal` decimal(12,2) DEFAULT 0,
  `Bn` decimal(12,2) DEFAULT 0,
  `Debt` decimal(12,2) DEFAULT 0,
  `Bonus` decimal(12,2) DEFAULT 0,
  `Card` varchar(50) DEFAULT '',
  `Cert` decimal(12,2) DEFAULT 0,
  `Ncert` varchar(50) DEFAULT '',
  `Com1` varchar(250) DEFAULT '',
  `User` int(11) DEFAULT 0,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Liqpay_hist` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `order_id` varchar(64) DEFAULT '',
  `status` varchar(50) DEFAULT '',
  `Dat` datetime DEFAULT NULL,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Cafe: tables, open orders and their lines.
CREATE TABLE `Rest_stol` (
  `Ind` int(11) NOT NULL AUTO_INCREMENT,
  `Nt` varchar(100) DEFAULT '',
  `Hall` varchar(100) DEFAULT '',
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Rest_cheks` (
  `Nc` bigint(20) NOT NULL,
  `Stol` int(11) DEFAULT 0,
  `User` int(11) DEFAULT 0,
  `Sum` decimal(12,2) DEFAULT 0,
  PRIMARY KEY (`Nc`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `Rest_opr` (
  `Ind` bigint(20) NOT NULL AUTO_INCREMENT,
  `Code` varchar(50) DEFAULT '',
  `Nt` varchar(250) DEFAULT '',
  `Ei` int(11) DEFAULT 0,
  `Dopinf` int(11) NOT NULL DEFAULT 0,
  `Quant` decimal(12,3) DEFAULT 0,
  `Price` decimal(12,2) DEFAULT 0,
  `Nc` bigint(20) DEFAULT 0,
  `Printed` tinyint(4) DEFAULT 0,
  `Dat` datetime DEFAULT NULL,
  PRIMARY KEY (`Ind`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
