/*
 * Copies the columns of one AmbassadorLog row into private fields that JAXB reads through field
 * access. The no-argument constructor serves JAXB loading, while the other constructor takes the
 * values at construction time.
 */
package com.pritazo.group.ambassadors.conf.rest;

import com.pritazo.group.ambassadors.conf.ao.AmbassadorLog;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB view of one audit log entry.
 */
@XmlRootElement (name = "logs")
@XmlAccessorType(XmlAccessType.FIELD)
public class LogResourceModel
{
    // Field access lets JAXB write these private fields under the element names given here,
    // without any getters.
    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "author")
    private String author;

    @XmlElement(name = "ambassador")
    private String ambassador;

    @XmlElement(name = "group")
    private String group;

    @XmlElement(name = "date")
    private Date date;

    @XmlElement(name = "action")
    private String action;

    public LogResourceModel()
    {
        // Used for default JAX-B loading
    }

    // Each getter is read once here, and the model never goes back to the row afterwards; a null
    // log throws NullPointerException.
    public LogResourceModel(AmbassadorLog log)
    {
        this.id = log.getID();
        this.author = log.getAuthor();
        this.ambassador = log.getAmbassador();
        this.group = log.getGroup();
        this.date = log.getDate();
        this.action = log.getAction();
    }
}
