-- Master schema: client registrations (subscriptions), access URLs, global sessions, servers.
-- Made from the SQL in src/main/java, which names this schema with a fixed prefix.
-- No rows: an organisation's subscription row (clients2, accessurl) is the operator's to add.
SET NAMES utf8mb4;
CREATE DATABASE IF NOT EXISTS `erprev_posrev` DEFAULT CHARACTER SET utf8mb4;
USE `erprev_posrev`;

CREATE TABLE `accessurl` (
  `URL` VARCHAR(255) NOT NULL,
  `AppID` INT NOT NULL,
  `ClientID` INT DEFAULT 0,
  PRIMARY KEY (`URL`,`AppID`)
);

CREATE TABLE `clients2` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CompanyName` VARCHAR(255) DEFAULT '',
  `Enabled` INT DEFAULT 0,
  `IsFree` INT DEFAULT 0,
  `Type` INT DEFAULT 0,
  `DB_NAME` VARCHAR(255) DEFAULT '',
  `ClientResPath` VARCHAR(255) DEFAULT '',
  `Users` INT DEFAULT 0,
  `AppKeyLevel` INT DEFAULT 0,
  `DateReg` DATETIME DEFAULT NULL,
  `DateRegLong` BIGINT DEFAULT 0,
  `LicenseExpires` DATE DEFAULT NULL,
  `Billingcycle` INT DEFAULT 0,
  `Key` VARCHAR(255) DEFAULT '',
  `ServerGID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `global_session` (
  `CID` INT DEFAULT 0,
  `UID` INT DEFAULT 0,
  `IP` VARCHAR(255) DEFAULT '',
  `Device` VARCHAR(255) DEFAULT '',
  `GeoLocID` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT NULL,
  UNIQUE KEY (`CID`,`UID`)
);

CREATE TABLE `servers` (
  `ServerID` VARCHAR(255) NOT NULL,
  `ServerGID` INT DEFAULT 0,
  `Status` INT DEFAULT 0,
  PRIMARY KEY (`ServerID`)
);
