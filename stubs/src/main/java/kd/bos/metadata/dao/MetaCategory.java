// Stand-in for the platform's metadata kinds (kd.bos.metadata.dao).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
