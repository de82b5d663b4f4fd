package com.vmware.o11n.plugin.soap;

import com.vmware.o11n.plugin.soap.scripting.DynamicInParameter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents SOAP call in-parameters
 */
public final class SOAPRequest extends DynamicInParameter
{
   /**
    * Tree of in-parameter values. Nodes are created on demand as paths are set, each following a
    * node of rootParameterTemplate.
    */
   private SOAPParameter         rootParameter;
   private SOAPParameter         rootHeader;
   /** Root parameter template */
   private SOAPParameterTemplate rootParameterTemplate;
   /** Root header template */
   private SOAPParameterTemplate rootHeaderTemplate;
   /** Raw header in xml format */
   private String                rawHeader;

   /**
    * Sent as HTTP headers, outside the SOAP envelope. Being a Hashtable, it rejects null keys and
    * values.
    */
   private Hashtable<String, String> httpHeaders;

   public SOAPRequest(SOAPParameter rootParameter, SOAPParameterTemplate rootParameterTemplate,
         SOAPParameter rootHeader, SOAPParameterTemplate rootHeaderTemplate)
   {
      this.rootParameter = rootParameter;
      this.rootParameterTemplate = rootParameterTemplate;
      this.rootHeader = rootHeader;
      this.rootHeaderTemplate = rootHeaderTemplate;
      this.httpHeaders = new Hashtable<String, String>();
   }

   /**
    * Adds a raw header in xml format
    * 
    * @param rawHeader
    *           Header in xml format
    */
   public void addRawHeader(String rawHeader)
   {
      this.rawHeader = rawHeader;
   }

   public String getRawHeader()
   {
      return rawHeader;
   }

   public SOAPParameter getRequestParameter()
   {
      // Copies the dynamic properties into the tree on every call, so a property value overwrites
      // a value set by path under the same name.
      setDynamicInParameters("", this);
      return rootParameter;
   }

   public SOAPParameter getRequestInHeader()
   {
      return rootHeader;
   }

   public Hashtable<String, String> getHttpHeaders()
   {
      return httpHeaders;
   }

   public void setHttpHeaders(Hashtable<String, String> httpHeaders)
   {
      this.httpHeaders = httpHeaders;
   }

   /**
    * sets an HTTP Header for the SOAP request - Not done in the SOAP Envelope
    * 
    * @param key
    * @param value
    */
   public void setHttpHeader(String key, String value)
   {
      // Throws NullPointerException for a null key or value, as Hashtable does.
      this.httpHeaders.put(key, value);
   }

   /**
    * Sets the value of the specified IN Header.
    *
    * @param headerName Name of the IN Header.
    * @param headerValue Value of the IN Header.
    */
   public synchronized void setInHeader(String headerName, Object headerValue)
   {
      if (StringUtils.isBlank(headerName))
      {
         throw new IllegalArgumentException("Header name cannot be null or empty!");
      }
      // Walks the path one entity at a time, keeping the parameter node and its template in step.
      // Missing nodes are created with template defaults.
      String[] entities = SOAPParamPathHelper.splitFlattenParamName(headerName);
      SOAPParameter currentParameter = rootHeader;
      TemplateIterator templateIterator = new TemplateIterator(rootHeaderTemplate);
      for (String nameEntity : entities)
      {
         currentParameter = processNameEntity(nameEntity, currentParameter, templateIterator);
      }
      currentParameter.setValue(headerValue);
   }


   /**
    * Adds an XML attribute to the specified In Header;

    * @param headerName Name of the header to be augmented with an attribute.
    * @param attributeName Name of the attribute to be added.
    * @param attributeValue Value of the attribute to be added.

    * @throw IllegalArgumentException Thrown when any of the arguments is null or empty.
    */
   public synchronized void addInHeaderAttribute(
           String headerName,
           String attributeName,
           Object attributeValue
   )
   {
      if (StringUtils.isBlank(headerName))
      {
         throw new IllegalArgumentException("Header name cannot be null or empty!");
      }
      if (StringUtils.isBlank(attributeName))
      {
         throw new IllegalArgumentException("Attribute name cannot be null or empty!");
      }
      // Null is refused here, while setInHeader accepts a null value.
      if (attributeValue == null)
      {
         throw new IllegalArgumentException("Attribute value cannot be null!");
      }
      // Same walk as setInHeader. The attribute lands on the last node, which is created if
      // missing.
      String[] entities = SOAPParamPathHelper.splitFlattenParamName(headerName);
      SOAPParameter currentParameter = rootHeader;
      TemplateIterator templateIterator = new TemplateIterator(rootHeaderTemplate);
      for (String nameEntity : entities)
      {
         currentParameter = processNameEntity(nameEntity, currentParameter, templateIterator);
      }
      currentParameter.addAttribute(attributeName, attributeValue);
   }


   /**
    * Sets the parameter to the passed value.
    * 
    * @param parameterName
    *           Name of the parameter to be filled.
    * @param value
    *           Value of the parameter.
    */
   public synchronized void setInParameter(String parameterName, Object value)
   {
      if (StringUtils.isBlank(parameterName))
      {
         throw new IllegalArgumentException("Parameter name cannot be null or empty!");
      }
      String[] entities = SOAPParamPathHelper.splitFlattenParamName(parameterName);
      SOAPParameter currentParameter = rootParameter;
      TemplateIterator templateIterator = new TemplateIterator(rootParameterTemplate);
      for (String nameEntity : entities)
      {
         currentParameter = processNameEntity(nameEntity, currentParameter, templateIterator);
      }
      currentParameter.setValue(value);
   }

   /**
    * Adds an XML attribute to the specified In Parameter; 

    * @param parameterName Name of the parameter to be augmented with an arttibute.
    * @param attributeName Name of the attribute to be added.
    * @param attributeValue Value of the attribute to be added.

    * @throw IllegalArgumentException Thrown when any of the arguments is null or empty.
    */
   public synchronized void addInParameterAttribute(
           String parameterName,
           String attributeName,
           Object attributeValue
   )
   {
      if (StringUtils.isBlank(parameterName))
      {
         throw new IllegalArgumentException("Parameter name cannot be null or empty!");
      }
      if (StringUtils.isBlank(attributeName))
      {
         throw new IllegalArgumentException("Attribute name cannot be null or empty!");
      }
      if (attributeValue == null)
      {
         throw new IllegalArgumentException("Attribute value cannot be null!");
      }
      String[] entities = SOAPParamPathHelper.splitFlattenParamName(parameterName);
      SOAPParameter currentParameter = rootParameter;
      TemplateIterator templateIterator = new TemplateIterator(rootParameterTemplate);
      for (String nameEntity : entities)
      {
         currentParameter = processNameEntity(nameEntity, currentParameter, templateIterator);
      }
      currentParameter.addAttribute(attributeName, attributeValue);
   }

   /*
    * Recursively sets the values of the in parameters as collected by the request plugin object.
    */
   private void setDynamicInParameters(String parent, DynamicInParameter request) 
   {
      HashMap<String, Object> properties = request.getProperties();
      for (Map.Entry<String, Object> property : properties.entrySet()) 
      {
         // Joins nested names with a dot, and top-level names get no prefix. Example: parent
         // "order", key "id" gives "order.id".
         String parameterName = parent + (parent.isEmpty()? "" : ".") + property.getKey();
         Object parameterValue = property.getValue();
         
         // Nested dynamic objects recurse instead of being stored as one value.
         if (parameterValue instanceof DynamicInParameter) 
         {
            setDynamicInParameters(parameterName, (DynamicInParameter)parameterValue);
         }
         else if (parameterValue instanceof Object[]) 
         {
            Object[] array = (Object[])parameterValue;
            for (int i = 0; i < array.length; i++) 
            {
               Object arrayObject = array[i];
               // Elements are addressed by position. Example: element 2 of "items" becomes
               // "items[2]".
               String arrayParameterName = parameterName + "[" + i + "]";
               if (arrayObject instanceof DynamicInParameter) 
               {
                  setDynamicInParameters(arrayParameterName, (DynamicInParameter)arrayObject);
               } 
               else 
               {
                  setInParameter(arrayParameterName, arrayObject);
               }
            }
         } 
         else
         {
            setInParameter(parameterName, parameterValue);
         }
      }
   }

   /**
    * Resolves one path entity below inParameter. It returns the matching child, or inserts a new
    * one where template order puts it, and always moves templateIterator down one level.
    */
   private SOAPParameter processNameEntity(String entity, SOAPParameter inParameter,
         TemplateIterator templateIterator)
   {
      Matcher matcher = SOAPConstants.pattern.matcher(entity);
      List<SOAPParameter> inParameters = inParameter.getParameters();
      String paramName = entity;
      if (matcher.matches()) // name[index] case
      {
         // Name and index come from the first '[' and the first ']'. Example: "item[2]" gives name
         // "item" and index 2.
         int startIndex = entity.indexOf('[');
         String normalizedName = entity.substring(0, startIndex);
         String indexStr = entity.substring(startIndex + 1, entity.indexOf(']'));
         int index = Integer.valueOf(indexStr);
         // The bound is the count of the children with this name.
         validateIndex(inParameters, normalizedName, index);
         if (inParameters != null && inParameters.size() > 0)
         {
            int paramIndex = 0;
            // The index counts only siblings with the same name, so the third "item" is index 2
            // whatever lies between.
            for (SOAPParameter parameter : inParameters)
            {
               boolean isSameName = parameter.getName().equals(normalizedName);
               if (isSameName)
               {
                  if (paramIndex == index)
                  {
                     templateIterator.next(normalizedName);
                     return parameter;
                  }
                  else
                  {
                     paramIndex++;
                  }
               }
            }
         }
         // No element exists at that index. Exactly one element is added after the last same-named
         // sibling, so the index reserves no slot and indices must be filled in order.
         paramName = normalizedName;
      }
      else if (inParameters != null)
      {
         for (SOAPParameter parameter : inParameters)
         {
            if (parameter.getName().equals(entity))
            {
               templateIterator.next(entity);
               return parameter;
            }
         }
      }
      // next returns the parent template and moves to the child, so getCurrent below gives the
      // template of the new node.
      SOAPParameterTemplate parentTemplate = templateIterator.next(paramName);
      int templateIndex = getTemplateIndex(parentTemplate, paramName);
      int position = findPosition(templateIndex, inParameters, parentTemplate, paramName);
      SOAPParameterTemplate parameterTemplate = templateIterator.getCurrent();
      String type = parameterTemplate.getType();
      String fixedValue = parameterTemplate.getFixedValue();
      // A fixed value takes precedence over the default value.
      String defaultValue = fixedValue != null ? fixedValue : parameterTemplate.getDefaultValue();
      Namespace namespace = parameterTemplate.getNamespace();
      return inParameter.addInParameter(paramName, type, namespace, defaultValue, position);
   }

   /**
    * Unknown names fail here, before anything is added to the tree.
    */
   private int getTemplateIndex(SOAPParameterTemplate template, String paramName)
   {
      SOAPParameterTemplate childTemplate = template.getChildTemplate(paramName);
      if (childTemplate == null)
      {
         throw new IllegalArgumentException("Unrecognized parameter name: " + paramName);
      }
      return childTemplate.getOrderIndex();
   }

   /**
    * Returns the insertion index that keeps children in template order. That is before the first
    * child whose order index is not lower, or after the run of same-named siblings. Example: order
    * a=0, b=1, c=2 and children [a,c] put b at 1, and another a into [a,a,c] goes to 2. It returns
    * 0 for a null list and the size when all children come earlier.
    */
   private int findPosition(int templateIndex, List<SOAPParameter> inParameters,
         SOAPParameterTemplate template, String paramName)
   {
      int pos = 0;
      if (inParameters == null)
      {
         return pos;
      }
      int parametersSize = inParameters.size();
      for (; pos < parametersSize; pos++)
      {
         String name = inParameters.get(pos).getName();
         int childIndex = template.getChildTemplate(name).getOrderIndex();
         if (templateIndex <= childIndex)
         {
            if (paramName.equals(name))
            {
               for (pos = pos + 1; pos < parametersSize; pos++)
               {
                  if (!name.equals(inParameters.get(pos).getName()))
                  {
                     break;
                  }
               }
            }
            return pos;
         }
      }
      return pos;
   }

   /**
    * A null child list accepts only index 0. Otherwise the index may equal the count of the
    * children with this name, which means append.
    */
   private void validateIndex(List<SOAPParameter> inParameters, String name, int index)
   {
      int sameNamed = 0;
      for (int i = 0; inParameters != null && i < inParameters.size(); i++)
      {
         sameNamed += inParameters.get(i).getName().equals(name) ? 1 : 0;
      }
      if (index > sameNamed)
      {
         throw new IndexOutOfBoundsException("Specified index:" + index + " is not valid!");
      }
   }

   /**
    * Follows the template tree in step with the path. After next, the current template is null if
    * the name has no child template.
    */
   private static class TemplateIterator
   {
      private SOAPParameterTemplate template;

      public TemplateIterator(SOAPParameterTemplate template)
      {
         this.template = template;
      }

      public SOAPParameterTemplate getCurrent()
      {
         return template;
      }

      public SOAPParameterTemplate next(String name)
      {
         SOAPParameterTemplate current = template;
         template = template.getChildTemplate(name);
         return current;
      }
   }
}
