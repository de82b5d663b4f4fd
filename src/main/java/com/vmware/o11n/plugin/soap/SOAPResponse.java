package com.vmware.o11n.plugin.soap;

import ch.dunes.util.NoSuchPropertyException;

import com.vmware.o11n.plugin.soap.scripting.DynamicOutParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents SOAP call out parameters
 */
public final class SOAPResponse extends DynamicOutParameter
{
   private static final Logger log = LoggerFactory.getLogger(SOAPResponse.class);

   private SOAPParameter rootParameter;
   private SOAPParameter rootHeader;
   private ParameterEntityFinder headerFinder;
   private ParameterEntityFinder paramFinder;

   public SOAPResponse(SOAPParameter rootHeader, SOAPParameter rootParameter)
   {
      this.rootHeader = rootHeader;
      this.rootParameter = rootParameter;
      this.headerFinder = new ParameterEntityFinder(rootHeader);
      this.paramFinder = new ParameterEntityFinder(rootParameter);

      // set dynamic out properties
      for (String outParameterName : getOutParameters()) {
         // Each flattened out parameter becomes a dynamic property. A lookup failure is logged and
         // the property is still set, with null.
         Object outParameterValue = null;
         try {
            outParameterValue = getOutParameter(outParameterName);
         } catch(SOAPException e) {
            log.warn(e.getMessage());
         }
         // Relies on elements of an array arriving in ascending order from 0, since
         // setDynamicOutParameter appends instead of indexing.
         setDynamicOutParameter(outParameterName, outParameterValue, this);
         
      }
   }

   /**
    * @return The names of the out Headers.
    */
   public List<String> getOutHeaders()
   {
      List<String> parameterList = new LinkedList<String>();
      if (rootHeader == null)
      {
         return parameterList;
      }
      // A root with neither value nor children yields an empty list, not an entry for the root.
      if (rootHeader.getValue() == null && rootHeader.getParameters().isEmpty())
      {
         return parameterList;
      }
      // skip=true keeps the root's own name out of every path.
      flattenResponseParameters("", rootHeader, parameterList, true, 0);
      return parameterList;
   }

   public List<String> getOutParameters()
   {
      List<String> parameterList = new LinkedList<String>();
      if (rootParameter == null)
      {
         return parameterList;
      }
      if (rootParameter.getValue() == null && rootParameter.getParameters().isEmpty())
      {
         return parameterList;
      }
      flattenResponseParameters("", rootParameter, parameterList, true, 0);
      return parameterList;
   }

   /**
    * Returns the value of the specified Out Header.
    *
    *@param headerName Name of the Out Header.
    *
    *@return Out Header value.
    */
   public Object getOutHeader(String headerName) throws SOAPException
   {
      if (StringUtils.isBlank(headerName))
      {
         throw new SOAPException("Empty header name is not allowed!");
      }
      return headerFinder.getValue(headerName);
   }

   /**
    * @param headerName Name of the out header to access.
    * @return The list of the attributes applied to an out Header.
    */
   public List<String> getOutHeaderAttributes(String headerName) throws SOAPException
   {
      if (StringUtils.isBlank(headerName))
      {
         throw new IllegalArgumentException("Header name cannot be null or empty!");
      }
      Map<String, Object> attributes =
         this.headerFinder.getAttributes(headerName);
      if (attributes != null)
      {
         // Returns a copy of the names. null means no header matched the path.
         return new ArrayList<String>(attributes.keySet());
      }
      return null;
   }

   /**
    * Gets the value of the attribute as specified by theattributeName argument.

    * @param headerName Name of the Out Header containing the attribute.
    * @param attributeName Name of the attribute.
    *
    * @return Value of the attribute.
    *
    * @throw IllegalArgumentException Thrown when any of the argumens is empty.
    * @throw SOAPException Thrown when an error occur during processing.
    */
   public Object getOutHeaderAttribute(
           String headerName,
           String attributeName
   ) throws SOAPException
   {
      if (StringUtils.isBlank(headerName))
      {
         throw new IllegalArgumentException("Header name cannot be null or empty!");
      }
      if (StringUtils.isBlank(attributeName))
      {
         throw new IllegalArgumentException("Attribute name cannot be null or empty!");
      }
      Map<String, Object> attributes = this.headerFinder.getAttributes(headerName);
      if (attributes != null)
      {
         return attributes.get(attributeName);
      }
      return null;
   }


   /**
    * Returns the value of the specified Parameter.
    * 
    * @param parameterName Name of the Parameter.
    * 
    * @return Parameter value.
    */
   public Object getOutParameter(String parameterName) throws SOAPException
   {
      if (StringUtils.isBlank(parameterName))
      {
         throw new SOAPException("Empty parameter name is not allowed!");
      }
      return paramFinder.getValue(parameterName);
   }

   /**
    * Returns the list of names of the attributes applied to the out parameter which is identified by
    * the parameterName argument.
    *
    * @param parameterName Name of the out parameter.
    * @return List of names of the directly applied attributes.
    *
    * @throw IllegalArgumentException Thrown when the parameter name is null or empty.
    * @throw SOAPException Thrown when an error occurs during executing the call.
    */
   public List<String> getOutParameterAttributes(String parameterName) throws SOAPException
   {
      if (StringUtils.isBlank(parameterName))
      {
         throw new IllegalArgumentException("Parameter name cannot be null or empty!");
      }
      Map<String, Object> attributes = this.paramFinder.getAttributes(parameterName);
      if (attributes != null)
      {
         return new ArrayList<String>(attributes.keySet());
      }
      return null;
   }

   /**
    * Gets the value of the attribute as specified by theattributeName argument.
    *
    * @param parameterName Name of the out parameter containing the attribute.
    * @param attributeName Name of the attribute.
    *
    * @return Value of the attribute.
    *
    * @throw IllegalArgumentException Thrown when any of the argumens is empty.
    * @throw SOAPException Thrown when an error occur during processing.
    */
   public Object getOutParameterAttribute(
           String parameterName,
           String attributeName
   ) throws SOAPException
   {

      if (StringUtils.isBlank(parameterName))
      {
         throw new IllegalArgumentException("Parameter name cannot be null or empty!");
      }
      if (StringUtils.isBlank(attributeName))
      {
         throw new IllegalArgumentException("Attribute name cannot be null or empty!");
      }
      Map<String, Object> attributes = this.paramFinder.getAttributes(parameterName);
      if (attributes != null)
      {
         return attributes.get(attributeName);
      }
      return null;
   }

   /*
    * Recursively sets a property on a DynamicOutParameter object to reflect the outParameter and it's value. 
    */
   private static void setDynamicOutParameter(String parameterName, Object parameterValue, DynamicOutParameter response) 
   {
      try 
      {
               
         // Only the part before the first dot is handled at this level. The rest recurses into the
         // child object.
         if (parameterName.indexOf(".") == -1) // end of path
         {
            if (parameterName.endsWith("]")) // parameter is in an arrray
            {
               String arrayName = StringUtils.substringBefore(parameterName, "[");
               int arrayIndex = Integer.parseInt(StringUtils.substringBetween(parameterName, "[", "]"));
               Object[] thisArray;
               // Index 0 starts a new one-element array, replacing any earlier one. Any other
               // index appends to the existing array, so the number is not used as a slot.
               // Example: a[0], a[1] give a = [v0, v1].
               if (arrayIndex == 0)
               {
                  thisArray = new Object[1];
                  thisArray[0] = parameterValue;
               } 
               else
               {
                  // If the array was never started, getProperty throws NoSuchPropertyException,
                  // caught below, and the value is only logged.
                  thisArray = (Object[])response.getProperty(arrayName);
                  thisArray = Arrays.copyOf(thisArray, thisArray.length + 1);
                  thisArray[thisArray.length - 1] = parameterValue;
               } 
               response.setProperty(arrayName, thisArray);
            } 
            else
            {
               response.setProperty(parameterName, parameterValue);
            }
         } 
         else 
         {
            String thisParameterName = parameterName.substring(0, parameterName.indexOf(".")); 
            String childParameterName = parameterName.substring(parameterName.indexOf(".") + 1);
            DynamicOutParameter thisResponse;
            if (thisParameterName.endsWith("]")) // this parameter is an array
            {
               String arrayName = StringUtils.substringBefore(parameterName, "[");
               int arrayIndex = Integer.parseInt(StringUtils.substringBetween(parameterName, "[", "]"));
               try {
                  DynamicOutParameter[] thisArray = (DynamicOutParameter[])response.getProperty(arrayName);
                  try
                  {
                     // An index past the end appends one new element, so elements must arrive in
                     // ascending order.
                     thisResponse = thisArray[arrayIndex];
                  } 
                  catch (IndexOutOfBoundsException e) 
                  {
                     thisResponse = new DynamicOutParameter();
                     thisArray = Arrays.copyOf(thisArray, thisArray.length + 1);
                     thisArray[thisArray.length - 1] = thisResponse;
                     response.setProperty(arrayName, thisArray);
                  } 
               }
               catch(NoSuchPropertyException e)
               {
                  // The first element seen starts a missing array.
                  thisResponse = new DynamicOutParameter();
                  DynamicOutParameter[] thisArray = new DynamicOutParameter[1];
                  thisArray[0] = thisResponse;
                  response.setProperty(arrayName, thisArray);
               }
            } 
            else 
            {
               try 
               {
                  thisResponse = (DynamicOutParameter)response.getProperty(thisParameterName);
               } 
               catch (NoSuchPropertyException e) 
               {
                  // Missing intermediate objects are created on first use.
                  thisResponse = new DynamicOutParameter();
                  response.setProperty(thisParameterName, thisResponse);
               } 
            }
            setDynamicOutParameter(childParameterName, parameterValue, thisResponse); 
         }
      }
      catch (NoSuchPropertyException e) 
      {
         log.warn(e.getMessage());
      }
   }

   /**
    * Adds the dotted path of every leaf below parameter to paramList, in child order. Names are
    * escaped and array-typed nodes get their index, e.g. "items[0].id".
    */
   private void flattenResponseParameters(String parentPath, SOAPParameter parameter,
         List<String> paramList, boolean skip, int index)
   {
      String parameterName = parentPath;
      if (StringUtils.isNotBlank(parentPath))
      {
         parameterName += ".";
      }
      if (!skip)
      {
         parameterName += SOAPParamPathHelper.escapeParamName(parameter.getName());
      }
      if (parameter.isArrayType())
      {
         parameterName += "[" + index + "]";
      }

      if (parameter.isComplex())
      {
         List<SOAPParameter> children = parameter.getParameters();
         // running index of the array-typed children, one count for each name
         Map<String, Integer> arrayIndexes = new HashMap<String, Integer>();
         for (SOAPParameter child : children)
         {
            String childParentName = parameterName;
            int childPosition;
            // Each array counts its own items from 0. Non-array children never show an index.
            if (child.isArrayType())
            {
               childPosition = arrayIndexes.merge(child.getName(), 1, Integer::sum) - 1;
            }
            else
            {
               childPosition = 0;
            }
            flattenResponseParameters(childParentName, child, paramList, false, childPosition);
         }
      }
      else
      {
         // Only leaves are listed, so a complex node with no children contributes no path.
         paramList.add(parameterName);
      }
   }

   /**
    * Adapts EntityFinder to one parameter tree. Lookups return null when no entity matches the
    * path.
    */
   private static class ParameterEntityFinder extends EntityFinder
   {
      private SOAPParameter rootParam;

      public ParameterEntityFinder(SOAPParameter rootParam)
      {
         this.rootParam = rootParam;
      }

      @Override
      public ParameterEntity getRootParameter()
      {
         return rootParam;
      }

      public Object getValue(String headerName) throws SOAPException
      {
         ParameterEntity entity = getParameterEntity(headerName);
         return entity != null ? ((SOAPParameter) entity).getValue() : null;
      }

      public Map<String, Object> getAttributes(String headerName) throws SOAPException
      {
         ParameterEntity entity = getParameterEntity(headerName);
         return entity != null ? ((SOAPParameter) entity).getAttributes() : null;
      }
   }
}
