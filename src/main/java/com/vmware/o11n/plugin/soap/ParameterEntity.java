package com.vmware.o11n.plugin.soap;

import java.util.List;

/**
 * Generic interface representing any kind of parameter.
 * Contains basic set of methods for operating with parameter.
 * 
 */
public interface ParameterEntity {

    /**
     * Order matters, because array elements are found by their position among same-named children.
     */
    List<ParameterEntity> getChildren();

    String getName();

    boolean isArrayType();

}
