package dev.zentetix.crafterslogin.velocity;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interfaz para base de datos en Velocity - permite H2 (local) y MySQL (compartido)
 */
public interface VelocityDatabase {
    
    /**
     * Obtiene una conexión a la BD
     * @return Connection a la BD
     */
    Connection getConnection() throws SQLException;
    
    /**
     * Verifica si la conexión está activa
     * @return true si conectada
     */
    boolean isConnected();
    
    /**
     * Crea las tablas necesarias
     */
    void createTables() throws SQLException;
    
    /**
     * Cierra la conexión a la BD
     */
    void close();
}
