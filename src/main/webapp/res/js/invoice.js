/* Printed transaction documents: helpers the printouts call (InvoicePrinter and its pages). Needs jQuery. */

/* The digits of a value (the offline authenticity key keeps the digits of its hash, as the server's key does). */
function filter(v) {
    return String(v == null ? '' : v).replace(/[^0-9]/g, '');
}

/* Items table of a POS (line printer) printout: each item's name goes on its own full-width row above its
   figures, so that the numbers fit the narrow paper. */
function transposetableSalesitems(id) {
    var table = $('#' + id);
    if (table.length == 0 || table.attr('transposed') == '1') return;
    table.attr('transposed', '1');
    var head = table.find('tr').first();
    var nameIndex = head.children().index(head.children('.name_desc'));
    table.find('tr').each(function () {
        var row = $(this);
        var name = row.children('td.name_desc');
        if (name.length == 0) {
            if (row.children('th').length > 1 && nameIndex >= 0) row.children().eq(nameIndex).hide();
            return;
        }
        var cols = row.children('td:visible').length;
        $('<tr class="itemnamerow"></tr>').append(name.attr('colspan', Math.max(cols - 1, 1))).insertBefore(row);
    });
}
