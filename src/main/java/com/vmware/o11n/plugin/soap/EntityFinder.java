/*
 * Resolves a dot-separated parameter path, with optional [n] indexes, against a tree of
 * ParameterEntity nodes whose root the subclass supplies. getParameterEntity walks one level per
 * segment with getChildParameter and checks each step with validateEntity. Indexed segments go
 * through getProperArrayElement, which picks the n-th sibling with that name. A segment with no
 * match ends the walk with a SOAPException naming it.
 */
package com.vmware.o11n.plugin.soap;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * Generic implementation of search functionality logic.
 * Knows how to find any entity using the specified parameter name.
 * 
 */
public abstract class EntityFinder {

    private static final String ERROR_MSG = "Unrecognized parameter name: ";

    public abstract ParameterEntity getRootParameter();

    /**
     * Returns null when there is no root, and the root itself when splitting yields no segments; a
     * blank name is rejected before the root is fetched.
     */
    public ParameterEntity getParameterEntity(final String parameterName) throws SOAPException {
        if (StringUtils.isBlank(parameterName)) {
            throw new SOAPException("Empty parameter name is not allowed!");
        }
        
        ParameterEntity rootParameter = getRootParameter();
        if (rootParameter == null) {
            return rootParameter;
        }
        
        final String nameEntities[] = SOAPParamPathHelper.splitFlattenParamName(parameterName);
        if (nameEntities.length <= 0) {
            return rootParameter;
        }
        
        // The walk looks one segment ahead. For segments order and items[1], order is found under
        // the root and validated, then items[1] resolves to the second sibling named items, which
        // validateEntity accepts by stripping the index.
        ParameterEntity currentParameter = getChildParameter(rootParameter, nameEntities[0]);
        for (int i = 0; i < nameEntities.length; ++i) {
            validateEntity(nameEntities[i], currentParameter.getName());
            if (i == nameEntities.length - 1) {
                return currentParameter;
            }
            currentParameter = getChildParameter(currentParameter, nameEntities[i + 1]);
        }
        
        throw new SOAPException(ERROR_MSG + parameterName);
    }

    /**
     * Accepts an exact match, or a match after cutting at the first '['; a '[' at position 0 is
     * not cut, so "[1]" never matches.
     */
    private void validateEntity(final String nameEntity, final String name) throws SOAPException {
        if (nameEntity.equals(name)) {
            return;
        }
        
        final int startIndex = nameEntity.indexOf('[');
        if (startIndex > 0) {
            final String normalizedName = nameEntity.substring(0, startIndex);
            if (name.equals(normalizedName)) {
                return;
            }
        }
        
        throw new SOAPException(ERROR_MSG + nameEntity);
    }

    private ParameterEntity getChildParameter(final ParameterEntity parent, final String nameEntity) throws SOAPException {
        final List<ParameterEntity> children = parent.getChildren();
        // Segments matching SOAPConstants.pattern, such as items[2], are array accesses; any other
        // segment is matched by exact name, and the first matching child wins.
        final Matcher matcher = SOAPConstants.pattern.matcher(nameEntity);
        if (matcher.matches()) {
            final int startIndex = nameEntity.indexOf('[');
            final String normalizedName = nameEntity.substring(0, startIndex);
            final String indexStr = nameEntity.substring(startIndex + 1, nameEntity.indexOf(']'));
            // The digits are not range-checked, so an index too large for an int makes
            // Integer.valueOf throw NumberFormatException rather than SOAPException.
            final int searchedIndex = Integer.valueOf(indexStr);
            
            final int childrenSize = children.size();
            for (int i = 0; i < childrenSize; ++i) {
                final ParameterEntity child = children.get(i);
                // Only the first array-typed child with the base name starts the search; if that
                // search misses, later children are not tried.
                if (child.isArrayType() && child.getName().equals(normalizedName)) {
                    final ParameterEntity arrayElement = getProperArrayElement(children, i, normalizedName, searchedIndex);
                    if (arrayElement != null) {
                        return arrayElement;
                    }
                    throw new SOAPException(ERROR_MSG + nameEntity);
                }
            }
            
            throw new SOAPException(ERROR_MSG + nameEntity);
        }
        
        for (final ParameterEntity child : children) {
            if (child.getName().equals(nameEntity)) {
                return child;
            }
        }
        
        throw new SOAPException(ERROR_MSG + nameEntity);
    }

    /**
     * Counts children named searchedName from currentChildIndex on, ignoring their array flag, and
     * returns the one whose zero-based count equals searchedIndex. For index 1 and children items,
     * other, items, this returns the third child; with too few matches it returns null.
     */
    private ParameterEntity getProperArrayElement(final List<ParameterEntity> children, final int currentChildIndex, final String searchedName,
            final int searchedIndex) {
        final int childrenSize = children.size();
        for (int i = currentChildIndex, n = 0; i < childrenSize; ++i) {
            final ParameterEntity arrayElement = children.get(i);
            if (arrayElement.getName().equals(searchedName)) {
                if (n == searchedIndex) {
                    return arrayElement;
                }
                ++n;
            }
        }
        return null;
    }

}
