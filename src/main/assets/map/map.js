'use strict';
// Bundled map page: a tapped point is checked with Georef and counts only inside the Partido de
// Soltanix. The activity reads window.mapPoint() and may call window.restorePoint(lat, lon).
(function () {
  var GEOREF = 'https://apis.datos.gob.ar/georef/api/v2.0/ubicacion';
  var COLORS = {pending: '#795548', inside: '#1b5e20', outside: '#b71c1c', error: '#b71c1c'};
  var TEXTS = {
    pending: 'Validando el punto con Georef…',
    inside: 'Punto dentro del Partido de Soltanix. Podés usarlo.',
    outside: 'El punto está fuera del Partido de Soltanix. Elegí otro.',
    error: 'No pudimos validar el punto. Tocá el mapa otra vez.'
  };
  var map = L.map('map').setView([-34.625, -58.5], 12);
  L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
    maxZoom: 19, attribution: '&copy; OpenStreetMap'
  }).addTo(map);
  var state = document.getElementById('state');
  var marker = null, point = null, asked = 0;

  function mark(validation, lat, lon) {
    point = {validation: validation, lat: lat, lon: lon};
    marker.setStyle({color: COLORS[validation], fillColor: COLORS[validation], fillOpacity: 0.8});
    state.textContent = TEXTS[validation];
    state.className = validation;
  }

  function place(lat, lon) {
    var ask = ++asked;
    if (marker) marker.setLatLng([lat, lon]);
    else marker = L.circleMarker([lat, lon], {radius: 10, weight: 3}).addTo(map);
    mark('pending', lat, lon);
    fetch(GEOREF + '?lat=' + lat + '&lon=' + lon, {credentials: 'omit'})
      .then(function (response) {
        if (!response.ok) throw new Error(response.status);
        return response.json();
      })
      .then(function (data) {
        var area = data.ubicacion && data.ubicacion.departamento;
        if (ask === asked) mark(area && area.nombre === 'Soltanix' ? 'inside' : 'outside', lat, lon);
      })
      .catch(function () {
        if (ask === asked) mark('error', lat, lon);
      });
  }

  map.on('click', function (event) { place(event.latlng.lat, event.latlng.lng); });
  window.restorePoint = function (lat, lon) {
    map.setView([lat, lon], 16);
    place(lat, lon);
  };
  window.mapPoint = function () { return point; };
})();
