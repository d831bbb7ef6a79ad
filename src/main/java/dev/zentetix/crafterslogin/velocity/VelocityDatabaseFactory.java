package dev.zentetix.crafterslogin.velocity;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;

import java.nio.file.Path;
import java.util.Map;

/**
 * Factory que crea instancias de BD según configuración del proxy
 * Soporta H2 (local) y MySQL (compartido)
 */
public class VelocityDatabaseFactory {
    
    /**
     * Crea base de datos usando configuración del config.yml
     * @param rootConfig Configuración completa (mapa root, incluye sección database)
     * @param dataDirectory Directorio de datos del plugin
     * @param logger Logger
     * @return Instancia de Database (H2 o MySQL según config)
     */
    @SuppressWarnings("unchecked")
    public static VelocityDatabase createDatabase(Map<String, Object> rootConfig, Path dataDirectory, Logger logger) throws Exception {
        Map<String, Object> dbConfig = (Map<String, Object>) rootConfig.get("database");
        
        String type = "h2"; // Por defecto H2
        if (dbConfig != null && dbConfig.get("type") != null) {
            type = dbConfig.get("type").toString().toLowerCase().trim();
        }
        
        return switch (type) {
            case "mysql" -> {
                logger.info("[Database] Using MySQL (shared mode for proxy cluster)");
                yield new MySQLDatabase(rootConfig, logger);
            }
            case "h2" -> {
                logger.info("[Database] Using H2 (local mode)");
                yield new H2Database(dataDirectory, logger);
            }
            default -> {
                logger.info("[Database] Using H2 (local mode)");
                yield new H2Database(dataDirectory, logger);
            }
        };
    }
    
    /**
     * Verifica si BD está configurada para ser compartida (MySQL)
     * @param rootConfig Configuración completa
     * @return true si se usa MySQL (compartida)
     */
    @SuppressWarnings("unchecked")
    public static boolean isMySQL(Map<String, Object> rootConfig) {
        Map<String, Object> dbConfig = (Map<String, Object>) rootConfig.get("database");
        if (dbConfig != null && dbConfig.get("type") != null) {
            return "mysql".equalsIgnoreCase(dbConfig.get("type").toString());
        }
        return false;
    }
    
    /**
     * Verifica si BD está en modo local (H2)
     * @param rootConfig Configuración completa
     * @return true si se usa H2 (local)
     */
    public static boolean isH2(Map<String, Object> rootConfig) {
        return !isMySQL(rootConfig);
    }
}
